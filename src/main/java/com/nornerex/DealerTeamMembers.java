/*
 * Shows a dealership's staff as a list built from parallel string arrays passed in the launching
 * intent. onCreate installs a crash handler and calls loadMembers. loadMembers can show a title
 * bar with back and home buttons, turns each array index into a TeamMember and filters the members
 * by the intent's "type" extra. For the unfiltered list, it regroups the members through
 * sortMembersByType and then hands the list to a TeamMemberAdapter. Each row offers email and call
 * icons that open the platform's mail chooser or place a phone call. The back and home buttons
 * finish with different result codes.
 */
package com.nornerex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.bumptech.glide.Glide;
import com.support.CustomToast;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DealerTeamMembers extends BaseActivity implements OnClickListener{

	private TextView titleView;
	private Button homeButton,backButton;
	private RelativeLayout teamLayout,dealerTeamView;
	private Intent intent;
	private ListView memberList;
	/**
	 * members holds the unfiltered list for types 0 and 1; the other three lists each collect one
	 * staff type, and only the one that matches listType is filled.
	 */
	private ArrayList<TeamMember> members;
	private ArrayList<TeamMember> managementMembers;
	private ArrayList<TeamMember> salesMembers;
	private ArrayList<TeamMember> serviceMembers;
	/**
	 * Rebuilt on every loop pass in loadMembers; stays null when staffNames is empty.
	 */
	private TeamMemberAdapter adapter;
	/**
	 * Parallel arrays read from the intent extras: index i of each array describes the same
	 * person, and every array must be at least as long as staffNames.
	 */
	private String[] staffIds = null,
			staffNames = null,
			staffEmails = null,
			staffPositions = null,
			staffImages = null,
			staffPhones = null,
			staffTypes = null;
	/**
	 * Stays false unless the intent carries a "header" extra; it decides both whether the title
	 * bar appears and how the device back key behaves.
	 */
	private boolean showHeader;
	private Intent launchIntent;
	/**
	 * Stays 0, the unfiltered list, when the intent has no "type" extra.
	 */
	private int listType;
	private CrashHandler crashHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dealer_team_members);
		intent = getIntent();
		teamLayout = (RelativeLayout)findViewById(R.id.team_layout);
		dealerTeamView = (RelativeLayout)findViewById(R.id.dealer_team_view);
		launchIntent = getIntent();
		if(intent.hasExtra("header")){
			showHeader = intent.getBooleanExtra("header", false);
		}
		// Becomes the default handler for uncaught exceptions on all threads of the process, not
		// only this activity.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashHandler(this));
		loadMembers();
	}
	
	
	private void countMembers(ArrayList<TeamMember> teamMembers) {
		if (teamMembers != null && teamMembers.size() > 0) {
			for (int i = 0; i < teamMembers.size(); i++) {
			}
		}
	}

	/**
	 * Method to load staff members
	 */
	private void loadMembers(){
		// Any exception here, such as a missing staff extra or an array shorter than staffNames,
		// is caught and printed, and the list is left without an adapter.
		try{
			// The title bar buttons get click listeners only in header mode; otherwise they keep
			// whatever visibility the layout gives them.
			if(showHeader){
				dealerTeamView.setBackgroundResource(R.drawable.central_bg);
				teamLayout.setVisibility(View.VISIBLE);
				teamLayout.setBackgroundResource(R.drawable.top_bg_info);
				titleView = (TextView)findViewById(R.id.title);
				titleView.setText(getResources().getString(R.string.team));
				homeButton = (Button)findViewById(R.id.home);
				homeButton.setVisibility(View.VISIBLE);
				backButton = (Button)findViewById(R.id.back);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(this);
				homeButton.setOnClickListener(this);
			}
			memberList = (ListView)findViewById(R.id.memberList);	
			staffIds = launchIntent.getStringArrayExtra("staff_ids");
			staffNames = launchIntent.getStringArrayExtra("staff_name");
			staffEmails = launchIntent.getStringArrayExtra("staff_email");
			staffPhones = launchIntent.getStringArrayExtra("staff_phone");
			staffPositions = launchIntent.getStringArrayExtra("staff_position");
			staffImages = launchIntent.getStringArrayExtra("staff_image");
			staffTypes = launchIntent.getStringArrayExtra("staff_type");
			// listType 0 (the default) and 1 (no known type) list everyone. Types 2, 3 and 4 keep
			// only management, sales and service staff. Any other value builds no adapter.
			if(launchIntent.hasExtra("type")){
				listType = launchIntent.getIntExtra("type",0);
			}
			
			members = new ArrayList<TeamMember>();
			managementMembers = new ArrayList<TeamMember>();
			salesMembers = new ArrayList<TeamMember>();
			serviceMembers = new ArrayList<TeamMember>();
			// Each pass builds a member from index i of every array and then rebuilds the adapter
			// over the list that listType selects. The adapter left after the loop therefore wraps
			// that list in its final state. For types 2 to 4, a null staffTypes[i] throws into the
			// catch.
			for(int i=0;i<staffNames.length;i++){
				TeamMember member = new TeamMember(staffIds[i],staffImages[i],staffNames[i],staffPositions[i],staffEmails[i],staffPhones[i],staffTypes[i]);
				if(listType == 0 || listType == 1){
					members.add(member);
					adapter = new TeamMemberAdapter(this, members);
				}else if(listType == 2){
					if(staffTypes[i].equalsIgnoreCase("management")){
						managementMembers.add(member);
					}
					adapter = new TeamMemberAdapter(this, managementMembers);
				}else if(listType == 3){
					if(staffTypes[i].equalsIgnoreCase("sales")){
						salesMembers.add(member);
					}
					adapter = new TeamMemberAdapter(this, salesMembers);
				}else if(listType == 4){
					if(staffTypes[i].equalsIgnoreCase("service")){
						serviceMembers.add(member);
					}
					adapter = new TeamMemberAdapter(this, serviceMembers);
				}			
			}
			// Only listTypes 0 and 1 fill members, so only the unfiltered list is regrouped.
			if(members!=null && members.size()>0){
				countMembers(members);
				// Reorders members in place, the same list object the adapter was built over.
				sortMembersByType();
			}
			// With an empty staffNames no pass runs, so adapter is still null and
			// notifyDataSetChanged throws into the catch.
			memberList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Regroups members in place, matching types without regard to case: management comes first,
	 * then sales, then every other type, and each group keeps its original order. For example, the
	 * types service, Management, sales, management become Management, management, sales, service.
	 * A null type throws before members is cleared, so the list is left as it was.
	 */
	private void sortMembersByType() {
		try {
			ArrayList<TeamMember> managementList = new ArrayList<TeamMember>();
			ArrayList<TeamMember> salesList = new ArrayList<TeamMember>();
			ArrayList<TeamMember> otherList = new ArrayList<TeamMember>();
			for (int i = 0; i < members.size(); i++) {
				if (members.get(i).getType().equalsIgnoreCase("management")) {
					managementList.add(members.get(i));
				} else {
					if (members.get(i).getType().equalsIgnoreCase("sales")) {
						salesList.add(members.get(i));
					} else {
						otherList.add(members.get(i));
					}
				}
			}
			if(managementList.size() ==0 && salesList.size() ==0 && otherList.size() ==0){
				adapter = new TeamMemberAdapter(this, members);
				
			}else{
				members.clear();
				if (managementList.size() > 0) {
					members.addAll(managementList);
				}
				if (salesList.size() > 0) {
					members.addAll(salesList);
				}
				if (otherList.size() > 0) {
					members.addAll(otherList);
				}
			}
			countMembers(members);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adapter class for listing of team members
	 *
	 */
	public class TeamMemberAdapter extends ArrayAdapter<TeamMember> {
		private final Context context;
		/**
		 * Holds the item of the most recent getView call; each call overwrites it.
		 */
		TeamMember member;

		public TeamMemberAdapter(Context context, List<TeamMember> objects) {
			super(context, R.layout.member_listitem, objects);
			this.context = context;
		}

		/**
		 * Builds one row with the member's name and position, a cached photo, and email and call
		 * icons that show only when the matching value is usable.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			member = getItem(position);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.member_listitem, parent,
					false);
			TextView memberNameText = (TextView) rowView
					.findViewById(R.id.memberName);
			ImageView memberImg = (ImageView) rowView
					.findViewById(R.id.memberImage);
			TextView memberPositionText = (TextView) rowView
					.findViewById(R.id.memberTeam);
			final ImageView mailImage = (ImageView) rowView
					.findViewById(R.id.mailImage);
			final ImageView phoneImage = (ImageView) rowView
					.findViewById(R.id.phoneImage);

			// A phone is usable only when it is non-null, not the literal text "null" and not
			// empty.
			if(member.getPhone()!=null && !member.getPhone().equalsIgnoreCase("null") 
					&& !TextUtils.isEmpty(member.getPhone())){
				phoneImage.setVisibility(View.VISIBLE);
			}else{
				phoneImage.setVisibility(View.GONE);
			}
			// Without a usable email, the mail icon is removed and the phone icon gets a copy of
			// its layout params with every margin set to zero. The null case and the "null" or
			// empty case do the same thing.
			if(member.getEmail()!=null){
				if (member.getEmail().equalsIgnoreCase("null") || TextUtils.isEmpty(member.getEmail())) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(phoneImage.getLayoutParams());
					params.setMargins(0, 0, 0, 0);
					phoneImage.setLayoutParams(params);
					mailImage.setVisibility(View.GONE);
				}else{
					mailImage.setVisibility(View.VISIBLE);
				}
			}else{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(phoneImage.getLayoutParams());
				params.setMargins(0, 0, 0, 0);
				phoneImage.setLayoutParams(params);
				mailImage.setVisibility(View.GONE);
			}
			memberNameText.setText(member.getName());
			memberPositionText.setText(member.getPosition());
			// The click handlers read these tags. Each icon is visible only when its value passed
			// the checks above, so a tappable icon always carries a non-empty tag.
			mailImage.setTag(member.getEmail());
			phoneImage.setTag(member.getPhone());
			
			
			// The cache file is "<name>_<id>.png", e.g. name "Ann" and id "7" give "Ann_7.png". A
			// null name gives no file name and falls back to the launch icon. If the file is absent,
			// the image is left as the layout defines it.
			String fileName = member.getName()!=null ? member.getName()+"_"+member.getId() : null;
			try{
				if(fileName!=null && !TextUtils.isEmpty(fileName)){
					// Cached member photo on external storage
					String root = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name)+"/.imagecache/";
					File myDir = new File(root);
				    String fname = fileName+".png";
				    File file = new File (myDir, fname);
				    if (file.exists ()){ 
				    	// Glide shows the launch icon as a placeholder while the file loads.
				    	Glide.with(DealerTeamMembers.this).load(file).placeholder(R.drawable.launch_icon).into(memberImg);
				    }
				}else{
					memberImg.setImageResource(R.drawable.launch_icon);
				}
			}catch(Exception e){
				e.printStackTrace();
				// Any failure while building the path or starting the load falls back to the
				// launch icon.
				memberImg.setImageResource(R.drawable.launch_icon);
			}
			
			mailImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mail needs a network connection as reported by DealershipApplication;
					// without one, only a no-internet toast appears.
					if(DealershipApplication.isNetworkAvailable(DealerTeamMembers.this)){
						DealershipApplication.trackEvent("Email Clicked in Team Information", getResources().getString(R.string.dealer_team_email));
						Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
						mailIntent.setType("plain/text");
						mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { v.getTag().toString() });
						mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"");
						mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						// setType replaces any earlier type, so the intent goes out as
						// message/rfc822 rather than plain/text.
						mailIntent.setType("message/rfc822");
						startActivity(Intent.createChooser(mailIntent, ""));
					}else{
						new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
					}
				}
			});

			phoneImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// While CALL_PHONE still needs granting, a tap only requests it, and the user
					// must tap again after granting to place the call.
					if (needsPermission(Manifest.permission.CALL_PHONE)) {
						requestPermission(Manifest.permission.CALL_PHONE);
					} else {
						DealershipApplication.trackEvent("Call Made From Team Information", getResources().getString(R.string.dealer_team_phone));
						Intent callIntent = new Intent(Intent.ACTION_CALL);

						// The tag's raw text follows the tel: scheme, so a tag of 5551234 gives
						// tel:5551234.
						callIntent.setData(Uri.parse("tel:" + v.getTag().toString()));
						startActivity(callIntent);
					}
				}
			});
			return rowView;
		}
	}

	/**
	 * List Item Pojo for member list
	 * 
	 *
	 */
	public class TeamMember {
		/**
		 * Values are stored exactly as received and may be null or the text "null"; getView
		 * screens those for email and phone.
		 */
		private String name, position, email,id;
		private String phone, type;

		public TeamMember(String id,String imageUrl, String name, String position,
				String email, String phone, String type) {
			this.id = id;
			this.name = name;
			this.position = position;
			this.email = email;
			this.phone = phone;
			this.type = type;
		}

		public String getPosition() {
			return position;
		}

		public String getEmail() {
			return email;
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}
		
		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}
	}


	/**
	 * Back finishes with RESULT_FIRST_USER and home with RESULT_OK, so the caller can tell the two
	 * apart.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			setResult(RESULT_FIRST_USER);
			finish();
			break;
		case R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		}	
	}
	/**
	 * Handles the device back button.
	 */
	@Override
	public void onBackPressed() {
		// In header mode, the device back key returns RESULT_FIRST_USER like the header's back
		// button; otherwise the default back handling applies.
		if(showHeader){
			setResult(RESULT_FIRST_USER);
			finish();
		}else{
			super.onBackPressed();
		}		
	}
}
