/*
 * Shows a service feedback form and submits it as JSON to a web service. The vehicle spinner is
 * filled from the local database, and there are fields for service type, date and comment, plus
 * four five-box rating groups that behave like radio groups and record their choice in ratings.
 * onCreateView must run first, because onResume uses the views it binds. onResume loads the
 * vehicles into vehicleIds and installs the send handler, which validates the form, builds the
 * parameters and starts a WebServiceTask. The reply comes back through onResponse and
 * handleResponse, which show a thank-you dialog that either resets the form or finishes the
 * activity.
 */
package com.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.BaseFragment;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used for service feedback
 */
public class ServiceFeedback extends BaseFragment implements
		View.OnClickListener, DatePickerDialog.OnDateSetListener,
		WebServiceTask.ResponseListener
{
	private Button backButton ;
	private Button homeButton ;
	private Button sendButton ;
	private TextView titleView ;
	private RelativeLayout headerLayout ;
	private DealershipApplication application ;

	private Spinner vehicleSpinner ;
	/**
	 * Sent as the "date" parameter. updateDateText sets it to "M-D-YYYY " with no time, and a pick
	 * in mDateSetListener appends the current hour, minute and second.
	 */
	private String selectedDate ;
	private Context context ;
	private CrashHandler crashHandler ;
	
	private EditText serviceInput, commentInput ;
	private RelativeLayout pickDateLayout ;
	private TextView pickDateValue, commentLabel;
	
	/**
	 * Set to this fragment in onCreateView and handed to each WebServiceTask, so replies arrive in
	 * onResponse.
	 */
	private WebServiceTask.ResponseListener callback ;
	
	private String userId ;
	
	/**
	 * Box n of each group stands for ratingLabels[n-1]. checkChangeListener keeps at most one box
	 * checked per group and mirrors that choice into ratings.
	 */
	private CheckBox overallBox1, overallBox2, overallBox3, overallBox4, overallBox5 ; 
	private CheckBox courtesyBox1, courtesyBox2, courtesyBox3, courtesyBox4, courtesyBox5 ;
	private CheckBox qualityBox1, qualityBox2, qualityBox3, qualityBox4, qualityBox5 ;
	private CheckBox timelineBox1, timelineBox2, timelineBox3, timelineBox4, timelineBox5 ;
	private SQLiteDatabase database ;
	
	
	private DatabaseHelper vehicleDao;
	private Cursor vehicleCursor, selectedVehicleCursor;
	
	private ArrayAdapter<String> vehicleAdapter ;
	
	/**
	 * Parallel to the spinner entries. Slot 0 belongs to the "select vehicle" placeholder and
	 * stays null, and slot i+1 holds the database _id of the i-th vehicle as text.
	 */
	private String vehicleIds[] ;
	
	private String ratingLabels [] = { "Very Poor" , "Poor" , "Average" , "Good" , "Excellent" };
	
	// Indices into ratingLabels: 0 --> Very Poor ... 4 --> Excellent
	// ratings[0] courtesy, ratings[1] quality, ratings[2] timeline, ratings[3] overall
	
	private int  ratings[] = {0,0,0,0};	
	/**
	 * 1 means the chosen date is accepted and 0 means it lies after the reference day. The send
	 * handler refuses to submit while it is 0.
	 */
	private int isDateValid = 1;
	private SharedPreferences preferences ;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.service_feedback, container, false );
		DealershipApplication.onScreenTracked( "Service FeedBack Screen" );
		
		application =  (DealershipApplication) getActivity().getApplicationContext() ;
		
		headerLayout = (RelativeLayout) view.findViewById( R.id.mainheader );
		titleView = (TextView) view.findViewById( R.id.title );
		titleView.setText( getResources().getString( R.string.feedback ) );

		backButton = (Button) view.findViewById( R.id.back );
		backButton.setVisibility( View.INVISIBLE );
		
		

			 // Every group starts at index 4, matching box 5 checked below. Those setChecked calls
			 // run before checkChangeListener is attached, so they would not update ratings
			 // themselves.
			 for( int i = 0 ; i < 4 ; i++ )
			 {
				 ratings[i] = 4 ;
				
			 }
			
		
		
		callback = ServiceFeedback.this ;
		
		// Replaces the default uncaught-exception handler for the whole process, not just this
		// screen, each time the view is created.
		Thread.setDefaultUncaughtExceptionHandler( crashHandler = new CrashHandler( getActivity() ) );

		homeButton = (Button) view.findViewById( R.id.home );
		homeButton.setVisibility( View.VISIBLE );
		homeButton.setOnClickListener( this );

		headerLayout.setBackgroundResource( R.drawable.topbg_feedback );

		application.applyFontToTextViews( new TextView[] { titleView } );

		context = getActivity();
		// Both are used by loadVehicles and by the send handler's vehicle lookup.
		database = DealershipApplication.getDatabase( context );
		vehicleDao = DealershipApplication.getDbHelper( context );
		

		vehicleSpinner = ( Spinner )view.findViewById( R.id.vehicle ) ;
		serviceInput = ( EditText )view.findViewById( R.id.service ) ;
		
		commentInput = ( EditText )view.findViewById( R.id.comment ) ;
		// Plain text input that capitalises the first letter of each sentence.
		serviceInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		
		pickDateLayout = ( RelativeLayout ) view.findViewById( R.id.pickDate ) ;
		pickDateValue = ( TextView )view.findViewById( R.id.pickDateValue ) ;
		commentLabel = ( TextView )view.findViewById( R.id.commentTxt ) ;
		commentLabel.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		
		sendButton = ( Button )view.findViewById( R.id.send ) ;
		
		
		overallBox1 = ( CheckBox )view.findViewById( R.id.checkBox1 ) ;
		overallBox2 = ( CheckBox )view.findViewById( R.id.checkBox2 ) ;
		overallBox3 = ( CheckBox )view.findViewById( R.id.checkBox3 ) ;
		overallBox4 = ( CheckBox )view.findViewById( R.id.checkBox4 ) ;
		overallBox5 = ( CheckBox )view.findViewById( R.id.checkBox5 ) ;
		// Checked before the listener is attached, so ratings[3] relies on the loop above for its
		// value of 4.
		overallBox5.setChecked( true ) ;
		overallBox1.setOnCheckedChangeListener( checkChangeListener ) ;
		overallBox2.setOnCheckedChangeListener( checkChangeListener ) ;
		overallBox3.setOnCheckedChangeListener( checkChangeListener ) ;
		overallBox4.setOnCheckedChangeListener( checkChangeListener ) ;
		overallBox5.setOnCheckedChangeListener( checkChangeListener ) ;
		
		courtesyBox1 = ( CheckBox )view.findViewById( R.id.courtesyCheckBox1 ) ;
		courtesyBox2 = ( CheckBox )view.findViewById( R.id.courtesyCheckBox2 ) ;
		courtesyBox3 = ( CheckBox )view.findViewById( R.id.courtesyCheckBox3 ) ;
		courtesyBox4 = ( CheckBox )view.findViewById( R.id.courtesyCheckBox4 ) ;
		courtesyBox5 = ( CheckBox )view.findViewById( R.id.courtesyCheckBox5 ) ;
		courtesyBox5.setChecked( true ) ;
		courtesyBox1.setOnCheckedChangeListener( checkChangeListener ) ;
		courtesyBox2.setOnCheckedChangeListener( checkChangeListener ) ;
		courtesyBox3.setOnCheckedChangeListener( checkChangeListener ) ;
		courtesyBox4.setOnCheckedChangeListener( checkChangeListener ) ;
		courtesyBox5.setOnCheckedChangeListener( checkChangeListener ) ;
		
		qualityBox1 = ( CheckBox )view.findViewById( R.id.qualityCheckBox1 ) ;
		qualityBox2 = ( CheckBox )view.findViewById( R.id.qualityCheckBox2 ) ;
		qualityBox3 = ( CheckBox )view.findViewById( R.id.qualityCheckBox3 ) ;
		qualityBox4 = ( CheckBox )view.findViewById( R.id.qualityCheckBox4 ) ;
		qualityBox5 = ( CheckBox )view.findViewById( R.id.qualityCheckBox5 ) ;
		qualityBox5.setChecked( true ) ;
		qualityBox1.setOnCheckedChangeListener( checkChangeListener ) ;
		qualityBox2.setOnCheckedChangeListener( checkChangeListener ) ;
		qualityBox3.setOnCheckedChangeListener( checkChangeListener ) ;
		qualityBox4.setOnCheckedChangeListener( checkChangeListener ) ;
		qualityBox5.setOnCheckedChangeListener( checkChangeListener ) ;
		
		timelineBox1 = ( CheckBox )view.findViewById( R.id.timelineCheckBox1 ) ;
		timelineBox2 = ( CheckBox )view.findViewById( R.id.timelineCheckBox2 ) ;
		timelineBox3 = ( CheckBox )view.findViewById( R.id.timelineCheckBox3 ) ;
		timelineBox4 = ( CheckBox )view.findViewById( R.id.timelineCheckBox4 ) ;
		timelineBox5 = ( CheckBox )view.findViewById( R.id.timelineCheckBox5 ) ;
		timelineBox5.setChecked( true ) ;
		timelineBox1.setOnCheckedChangeListener( checkChangeListener ) ;
		timelineBox2.setOnCheckedChangeListener( checkChangeListener ) ;
		timelineBox3.setOnCheckedChangeListener( checkChangeListener ) ;
		timelineBox4.setOnCheckedChangeListener( checkChangeListener ) ;
		timelineBox5.setOnCheckedChangeListener( checkChangeListener ) ;
		
		
		

		pickDateLayout.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{

				// Id 0 is the only id createDatePickerDialog builds a dialog for; any other id
				// gives null.
				Dialog dialog = createDatePickerDialog( 0 );
				if( dialog != null )
				{

					dialog.show();
				}
			}
		} );

		// mYear, mMonth and mDay are taken once, here. Picks never change them, so they stay the
		// day the view was created and serve as the picker's start date, the validity reference
		// and the value resetForm restores.
		final Calendar calendar = Calendar.getInstance();
		mYear = calendar.get( Calendar.YEAR );
		mMonth = calendar.get( Calendar.MONTH );
		mDay = calendar.get( Calendar.DAY_OF_MONTH );

		updateDateText();
		isDateValid = 1;
		

		return view;
	}
	
	@Override
	public void onResponse( String result )
	{
		// Null or empty replies are dropped without any message to the user.
		if( result != null && !TextUtils.isEmpty( result ) )
		{
			handleResponse( result );
		}
	}
	
	public void handleResponse( String result )
	{
		try
		{
			JSONObject object = new JSONObject( result );
			// resultCode is read as text and then parsed. Malformed JSON or a non-numeric code
			// throws and ends in the catch below, with no dialog and no message. Any code other
			// than 0 is ignored just as silently.
			int resultCode = Integer.parseInt( object.getString( "resultCode" ) );

			if( resultCode == 0 )
			{
				showThankYouDialog();
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	private void showThankYouDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );

		alertDialogBuilder.setTitle( getResources().getString( R.string.thankyou ) );

		// Not cancelable, so the dialog only closes through one of its two buttons.
		alertDialogBuilder.setCancelable( false );

		alertDialogBuilder
				.setMessage( getResources().getString( R.string.thankyou_feedback ) )
				.setPositiveButton( getResources().getString( R.string.back_to_feedback ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						dialog.cancel();
						// Clears the fields and restores the default ratings, ready for another
						// feedback entry.
						resetForm();
					}
				} ).setNegativeButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						// Ends the host activity rather than just this fragment.
						getActivity().finish();
					}
				} );

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	private void updateDateText()
	{
		// Calendar months are zero-based, hence +1; for example, month index 0 and day 9 give
		// "1-9-" followed by the year and a trailing space. No time part is added here.
		pickDateValue.setText( new StringBuilder().append( mMonth + 1 ).append( "-" ).append( mDay ).append( "-" ).append( mYear ).append( " " ) );
		selectedDate = new StringBuilder().append( mMonth + 1 ).append( "-" ).append( mDay ).append( "-" ).append( mYear ).append( " " ).toString();
	}
	
	private void resetForm()
	{
		// Position 0 is the placeholder entry, which makes the send check demand a vehicle again.
		vehicleSpinner.setSelection( 0 );
		serviceInput.setText( "" );
		commentInput.setText( "" );
		// Since mYear, mMonth and mDay never change, this restores the reference day. It also
		// drops any time part a pick had appended.
		updateDateText();
		
			timelineBox1.setChecked( false ) ;
			timelineBox2.setChecked( false ) ;
			timelineBox3.setChecked( false ) ;
			timelineBox4.setChecked( false ) ;
			// checkChangeListener is attached by now. Checking box 5 fires it when the state
			// changes, which sets the group's rating back to 4, and the unchecks above are ignored
			// by the listener.
			timelineBox5.setChecked( true ) ;
			
			qualityBox1.setChecked( false ) ;
			qualityBox2.setChecked( false ) ;
			qualityBox3.setChecked( false ) ;
			qualityBox4.setChecked( false ) ;
			qualityBox5.setChecked( true ) ;
			
			courtesyBox1.setChecked( false ) ;
			courtesyBox2.setChecked( false ) ;
			courtesyBox3.setChecked( false ) ;
			courtesyBox4.setChecked( false ) ;
			courtesyBox5.setChecked( true ) ;
			
			overallBox1.setChecked( false ) ;
			overallBox2.setChecked( false ) ;
			overallBox3.setChecked( false ) ;
			overallBox4.setChecked( false ) ;
			overallBox5.setChecked( true ) ;
	}
	
	protected Dialog createDatePickerDialog( int id )
	{
		switch( id )
		{
			case 0:

				// Opens at the reference day, not at the last picked date.
				DatePickerDialog datePickerDialog = new DatePickerDialog( getActivity(), mDateSetListener, mYear, mMonth, mDay );

				// Caps the selectable range at the current moment.
				datePickerDialog.getDatePicker().setMaxDate( System.currentTimeMillis() );

				return datePickerDialog;
		}
		return null;
	}
	
	// Compares the picked date with today's date; a date after today is marked invalid
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		// month arrives zero-based. The picked day and the reference day are built as unpadded
		// "d-M-yyyy" strings and compared, and every branch shows the picked date and stores it
		// with the current time. Only the validity flag differs between branches.
		public void onDateSet( DatePicker view, int year, int month, int day )
		{
			int second ;
			int minute ;

			Calendar	pickedCalendar = Calendar.getInstance();
			Calendar	now = Calendar.getInstance();

			pickedCalendar.set( year, month, day );

			String	monthText;

			int referenceMonth = mMonth + 1;
			if( (referenceMonth) <= 9 )
			{
				monthText = "0" + (referenceMonth );
			}
			else
			{
				monthText =	 String.valueOf( referenceMonth );
			}

			// Taken from the clock at pick time and left unpadded; for example, 9:07:03 becomes
			// "9:7:3".
			minute = now.get( Calendar.MINUTE );
			second = now.get( Calendar.SECOND );

			String	minutes = "";
			String	seconds = "";
			String	hours	 = "";

			minutes = String.valueOf( minute );
			seconds = String.valueOf( second );
			hours = String.valueOf( (now.get( Calendar.HOUR_OF_DAY)) );

			// The '-' separators let the two-letter pattern fields still parse single-digit day
			// and month values.
			SimpleDateFormat	format = new SimpleDateFormat( "dd-MM-yyyy" );

			try
			{

				Date	referenceDate = format.parse( mDay + "-" + (referenceMonth ) + "-" + mYear );

				Date	pickedDate = format.parse( day + "-" + (month + 1) + "-" + year );

				// An exact match with the reference day is checked first, so the same day never
				// counts as after it.
				if( (mDay + "-" + (referenceMonth ) + "-" + mYear).equals( day + "-" + (month + 1) + "-" + year ) )
				{

					isDateValid = 1;
					pickDateValue.setText( new StringBuilder().append( (month + 1) ).append( "-" ).append( day ).append( "-" ).append( year ).append( " " ) );
					selectedDate
					= new StringBuilder().append( (month + 1) ).append( "-" ).append( day ).append( "-" ).append( year ).append( " " ).toString() + hours + ":" + minutes + ":" + seconds;
				}
				else if( pickedDate.after( referenceDate ) )
				{

					isDateValid = 0;
					pickDateValue.setText( new StringBuilder().append( (month + 1) ).append( "-" ).append( day ).append( "-" ).append( year ).append( " " ) );

					selectedDate
					= new StringBuilder().append( (month + 1) ).append( "-" ).append( day ).append( "-" ).append( year ).append( " " ).toString() + hours + ":" + minutes + ":" + seconds;
				}
				else
				{

					// Any day before the reference day is accepted.
					isDateValid = 1;
					pickDateValue.setText( new StringBuilder().append( (month + 1) ).append( "-" ).append( day ).append( "-" ).append( year ).append( " " ) );
					selectedDate
					= new StringBuilder().append( (month + 1) ).append( "-" ).append( day ).append( "-" ).append( year ).append( " " ).toString() + hours + ":" + minutes + ":" + seconds;
				}

			}
			catch( Exception err )
			{
				// A parse failure leaves the previous date text, selectedDate and isDateValid as
				// they were.
				err.printStackTrace();
			}
		}
	};
	
	/**
	 * Reference day set in onCreateView; mMonth is zero-based, like Calendar.MONTH.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	@Override
	public void onResume()
	{
		// Rebuilds the spinner from the database on every resume, so vehicles stored while the
		// fragment was paused appear.
		loadVehicles();
		
		// Installed here rather than in onCreateView, and replaced with a new listener on each
		// resume.
		sendButton.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick( View v )
			{
				// Hides the soft keyboard, if a view has focus, before any toast is shown.
				InputMethodManager imm = ( InputMethodManager ) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				View focusedView = getActivity().getCurrentFocus();
				if( focusedView != null )
				{
					imm.hideSoftInputFromWindow( focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS ) ;
				}
				String validateError = "";
				
				// Checks run in this order and only the first failure is reported: vehicle, then
				// date, then service type.
				if( vehicleSpinner.getSelectedItemPosition() == 0 )
				{
					validateError = getResources().getString( R.string.please_check_select ) + " " + getResources().getString( R.string.vehicle );
				}
				else if( isDateValid == 0 )
				{

					validateError = " Select Valid Date ";

				}
				else if( TextUtils.isEmpty( serviceInput.getText().toString() ) || serviceInput.getText().toString().equals( "." ) )
				{
					validateError = getResources().getString( R.string.please_check ) + " " + getResources().getString( R.string.service_type );
				}
				
				if( TextUtils.isEmpty( validateError ) )
				{
					preferences = getActivity().getSharedPreferences( "com.dealership", Context.MODE_PRIVATE );
				
				userId = preferences.getString("user_id", null) ; 
				JSONObject params = new JSONObject();
				try
				{
					params.put("webservice", DealershipApplication.submitFeedbackMethod);

					params.put("dealerId", getResources().getString(R.string.dealer_id));
					params.put("userId", userId);
					params.put("email", preferences.getString("emailval", ""));
					params.put("service", serviceInput.getText().toString());
					params.put("date", selectedDate);
				
					// The check above guarantees a position above 0, so this reads an id slot
					// rather than the null placeholder slot.
					selectedVehicleCursor = vehicleDao.getVehicleById( database, Integer.parseInt( vehicleIds[ vehicleSpinner.getSelectedItemPosition() ] ) );

					// make, model and year are added only when the vehicle row is found; otherwise
					// they are left out of the request.
					if( selectedVehicleCursor.getCount() > 0 && selectedVehicleCursor.moveToNext() )
					{
						params.put( "make", selectedVehicleCursor.getString( selectedVehicleCursor.getColumnIndex( "make" ) ) );
						params.put( "model", selectedVehicleCursor.getString( selectedVehicleCursor.getColumnIndex( "model" ) ) );
						params.put( "year", selectedVehicleCursor.getString( selectedVehicleCursor.getColumnIndex( "year" ) ) );
					}
					
					
					// ratings holds label indices; for example, courtesy box 2 sets ratings[0] to
					// 1, which is sent as "Poor".
					params.put("overall", ratingLabels[ ratings[3] ] ) ;
					params.put("quality", ratingLabels[ ratings[1] ] ) ;
					params.put("comments", commentInput.getText().toString() ) ;
					
					params.put("timeline", ratingLabels[ ratings[2] ] ) ;
					params.put("courtesy", ratingLabels[ ratings[0] ] ) ;

				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

				// Without a stored user_id nothing is sent and no message appears, because
				// validateError is empty on this path.
				if( preferences.contains("user_id"))
				{

					// A group can end up empty because tapping the checked box unchecks it and the
					// listener ignores unchecks. ratings would then still hold the old value, so
					// each group is checked here before sending.
					if( !courtesyBox1.isChecked()  && !courtesyBox2.isChecked() && !courtesyBox3.isChecked() && !courtesyBox4.isChecked() && !courtesyBox5.isChecked() )
					{

						String error = getResources().getString( R.string.please_check_select ) + " " + getResources().getString( R.string.courtesy_rating );
						new CustomToast( getActivity() , error ) ;
					}
					else if( !qualityBox1.isChecked()  && !qualityBox2.isChecked() && !qualityBox3.isChecked() && !qualityBox4.isChecked() && !qualityBox5.isChecked() )
					{

						String error = getResources().getString( R.string.please_check_select ) + " " + getResources().getString( R.string.quality_rating );
						new CustomToast( getActivity() , error ) ;
					}
					else if( !timelineBox1.isChecked()  && !timelineBox2.isChecked() && !timelineBox3.isChecked() && !timelineBox4.isChecked() && !timelineBox5.isChecked() )
					{

						String error = getResources().getString( R.string.please_check_select ) + " " + getResources().getString( R.string.timeline_rating );
						new CustomToast( getActivity() , error ) ;
					}
					else if( !overallBox1.isChecked()  && !overallBox2.isChecked() && !overallBox3.isChecked() && !overallBox4.isChecked() && !overallBox5.isChecked() )
					{

						String error = getResources().getString( R.string.please_check_select ) + " " + getResources().getString( R.string.overall_rating );
						new CustomToast( getActivity() , error ) ;
					}
					else
					{
						// The reply comes back through callback, which is this fragment, into
						// onResponse.
						if( DealershipApplication.isNetworkAvailable(getActivity()))
						{
							// Runs only when all four groups have a checked box and the network is
							// available.
							new WebServiceTask( context, callback ).execute(params.toString()) ;
						}
						else
						{
							new CustomToast( getActivity(), getResources().getString( R.string.no_internet ) );
						}
					}

				}
			}

				// Shows the first validation failure found above.
				if( !TextUtils.isEmpty( validateError ) )
				{
					new CustomToast( getActivity(), validateError );
				}
			}
		} );
		super.onResume();
	}
	
	
	/**
	 * Assigned in a field initializer, so it exists before onCreateView attaches it to all twenty
	 * boxes.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		
		@Override
		public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
		{
			// Only checks are acted on. The setChecked(false) calls on sibling boxes call back
			// with isChecked false and are ignored, and setChecked(true) on the box that is
			// already checked causes no callback, so the updates never recurse.
			if( isChecked )
			{
				switch( buttonView.getId() )
				{
					case R.id.courtesyCheckBox1:
						// Each case writes the group's index, 0 to 4, then leaves only the tapped
						// box checked in that group.
						ratings[0] = 0 ;
						courtesyBox1.setChecked( true ) ;
						courtesyBox2.setChecked( false ) ;
						courtesyBox3.setChecked( false ) ;
						courtesyBox4.setChecked( false ) ;
						courtesyBox5.setChecked( false ) ;
						break;
					case R.id.courtesyCheckBox2:
						ratings[0] = 1 ;
						courtesyBox1.setChecked( false ) ;
						courtesyBox2.setChecked( true ) ;
						courtesyBox3.setChecked( false ) ;
						courtesyBox4.setChecked( false ) ;
						courtesyBox5.setChecked( false ) ;
						break;
					case R.id.courtesyCheckBox3:
						ratings[0] = 2 ;
						courtesyBox1.setChecked( false ) ;
						courtesyBox2.setChecked( false ) ;
						courtesyBox3.setChecked( true ) ;
						courtesyBox4.setChecked( false ) ;
						courtesyBox5.setChecked( false ) ;
						break;
					case R.id.courtesyCheckBox4:
						ratings[0] = 3 ;
						courtesyBox1.setChecked( false ) ;
						courtesyBox2.setChecked( false ) ;
						courtesyBox3.setChecked( false ) ;
						courtesyBox4.setChecked( true ) ;
						courtesyBox5.setChecked( false ) ;
						break;
					case R.id.courtesyCheckBox5:
						ratings[0] = 4 ;
						courtesyBox1.setChecked( false ) ;
						courtesyBox2.setChecked( false ) ;
						courtesyBox3.setChecked( false ) ;
						courtesyBox4.setChecked( false ) ;
						courtesyBox5.setChecked( true ) ;
						break;
						
					case R.id.qualityCheckBox1:
						ratings[1] = 0 ;
						qualityBox1.setChecked( true ) ;
						qualityBox2.setChecked( false ) ;
						qualityBox3.setChecked( false ) ;
						qualityBox4.setChecked( false ) ;
						qualityBox5.setChecked( false ) ;
						break;
					case R.id.qualityCheckBox2:
						ratings[1] = 1 ;
						qualityBox1.setChecked( false ) ;
						qualityBox2.setChecked( true ) ;
						qualityBox3.setChecked( false ) ;
						qualityBox4.setChecked( false ) ;
						qualityBox5.setChecked( false ) ;
						break;
					case R.id.qualityCheckBox3:
						ratings[1] = 2 ;
						qualityBox1.setChecked( false ) ;
						qualityBox2.setChecked( false ) ;
						qualityBox3.setChecked( true ) ;
						qualityBox4.setChecked( false ) ;
						qualityBox5.setChecked( false ) ;
						break;
					case R.id.qualityCheckBox4:
						ratings[1] = 3 ;
						qualityBox1.setChecked( false ) ;
						qualityBox2.setChecked( false ) ;
						qualityBox3.setChecked( false ) ;
						qualityBox4.setChecked( true ) ;
						qualityBox5.setChecked( false ) ;
						break;
					case R.id.qualityCheckBox5:
						ratings[1] = 4 ;
						qualityBox1.setChecked( false ) ;
						qualityBox2.setChecked( false ) ;
						qualityBox3.setChecked( false ) ;
						qualityBox4.setChecked( false ) ;
						qualityBox5.setChecked( true ) ;
						break;
						
					case R.id.timelineCheckBox1:
						ratings[2] = 0 ;
						timelineBox1.setChecked( true ) ;
						timelineBox2.setChecked( false ) ;
						timelineBox3.setChecked( false ) ;
						timelineBox4.setChecked( false ) ;
						timelineBox5.setChecked( false ) ;
						break;
					case R.id.timelineCheckBox2:
						ratings[2] = 1 ;
						timelineBox1.setChecked( false ) ;
						timelineBox2.setChecked( true ) ;
						timelineBox3.setChecked( false ) ;
						timelineBox4.setChecked( false ) ;
						timelineBox5.setChecked( false ) ;
						break;
					case R.id.timelineCheckBox3:
						ratings[2] = 2 ;
						timelineBox1.setChecked( false ) ;
						timelineBox2.setChecked( false ) ;
						timelineBox3.setChecked( true ) ;
						timelineBox4.setChecked( false ) ;
						timelineBox5.setChecked( false ) ;
						break;
					case R.id.timelineCheckBox4:
						ratings[2] = 3 ;
						timelineBox1.setChecked( false ) ;
						timelineBox2.setChecked( false ) ;
						timelineBox3.setChecked( false ) ;
						timelineBox4.setChecked( true ) ;
						timelineBox5.setChecked( false ) ;
						break;
					case R.id.timelineCheckBox5:
						ratings[2] = 4 ;
						timelineBox1.setChecked( false ) ;
						timelineBox2.setChecked( false ) ;
						timelineBox3.setChecked( false ) ;
						timelineBox4.setChecked( false ) ;
						timelineBox5.setChecked( true ) ;
						break;
						
					// checkBox1 to checkBox5 form the overall group, stored in ratings[3].
					case R.id.checkBox1:
						ratings[3] = 0 ;
						overallBox1.setChecked( true ) ;
						overallBox2.setChecked( false ) ;
						overallBox3.setChecked( false ) ;
						overallBox4.setChecked( false ) ;
						overallBox5.setChecked( false ) ;
						break;
					case R.id.checkBox2:
						ratings[3] = 1 ;
						overallBox1.setChecked( false ) ;
						overallBox2.setChecked( true ) ;
						overallBox3.setChecked( false ) ;
						overallBox4.setChecked( false ) ;
						overallBox5.setChecked( false ) ;
						break;
					case R.id.checkBox3:
						ratings[3] = 2 ;
						overallBox1.setChecked( false ) ;
						overallBox2.setChecked( false ) ;
						overallBox3.setChecked( true ) ;
						overallBox4.setChecked( false ) ;
						overallBox5.setChecked( false ) ;
						break;
					case R.id.checkBox4:
						ratings[3] = 3 ;
						overallBox1.setChecked( false ) ;
						overallBox2.setChecked( false ) ;
						overallBox3.setChecked( false ) ;
						overallBox4.setChecked( true ) ;
						overallBox5.setChecked( false ) ;
						break;
					case R.id.checkBox5:
						ratings[3] = 4 ;
						overallBox1.setChecked( false ) ;
						overallBox2.setChecked( false ) ;
						overallBox3.setChecked( false ) ;
						overallBox4.setChecked( false ) ;
						overallBox5.setChecked( true ) ;
						break;
					
				}
			}
		}
	} ;

	public void loadVehicles()
	{
		ArrayList<String> list = new ArrayList<String>();
		vehicleCursor = vehicleDao.getVehicles( database );
		// One extra slot lines up with the placeholder at spinner position 0; for example, ids 7
		// and 12 give {null, "7", "12"}.
		vehicleIds = new String[vehicleCursor.getCount() + 1 ] ;
		
		list.add( getResources().getString( R.string.select_vehicle ) );
		
		for( int i = 0; i < vehicleCursor.getCount(); i++ )
		{
			// If the cursor cannot advance, that entry and its id slot are skipped, and the slot
			// stays null.
			if( vehicleCursor.moveToNext() )
			{             
				list.add( getResources().getString( R.string.vehicle) + " #" + (i + 1) + " - " + vehicleCursor.getString( vehicleCursor.getColumnIndex( "model" ) ) );
				
				vehicleIds[i + 1] = "" + vehicleCursor.getLong( vehicleCursor.getColumnIndex( "_id" ) ) ;
			}
		}
		// Closed once all rows are copied into list and vehicleIds.
		vehicleCursor.close();
		
		
		vehicleAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_item, list );
		vehicleAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		// A new adapter is built on each call, so the spinner reflects only the rows just read.
		vehicleSpinner.setAdapter( vehicleAdapter );
		
	}

	
	@Override
	public void onClick( View v )
	{
		// onCreateView registers only the home button with this listener.
		switch( v.getId() )
		{
			// Sets a cancelled result without finishing the activity.
			case R.id.back:
				getActivity().setResult( Activity.RESULT_CANCELED ) ;
				break ;
				
			// Reports RESULT_OK and closes the activity.
			case R.id.home:
				getActivity().setResult( Activity.RESULT_OK );
				getActivity().finish() ;
				break ;
		}
	}

	/**
	 * Date picks are handled by mDateSetListener, which createDatePickerDialog passes to the
	 * dialog; this interface method has an empty body.
	 */
	@Override
	public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
	{
		

	}
}
