/*
 * Turns a JSON payment list into Transaction objects and caches the raw array in a private prefs
 * file under the single key "list". parseTransactions writes the cache and converts it.
 * fetchLocalTransactions and findTransaction read the cache back, so a lookup only finds payments
 * from the last list that went through parseTransactions.
 */
package com.payment;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payment list of the getPaymentList reply and keeps the last one in the prefs file
 * "payment_list", so that it can be shown again offline.
 */
public class TransactionRepository {
    SharedPreferences prefs;

    public TransactionRepository(Context context) {
        prefs = context.getSharedPreferences("payment_list", Context.MODE_PRIVATE);
    }

    /**
     * Stores the list as it came, then returns it as transactions.
     */
    public ArrayList<Transaction> parseTransactions(JSONArray list) {
        // commit writes synchronously, so a findTransaction right after sees the new list. Each
        // call replaces the previous list whole.
        prefs.edit().putString("list", list.toString()).commit();
        return toTransactions(list);
    }

    /**
     * The last list stored, empty when none was.
     */
    public ArrayList<Transaction> fetchLocalTransactions() {
        try {
            // An absent key yields "[]", so when nothing has been stored yet the result is an
            // empty list rather than an exception.
            return toTransactions(new JSONArray(prefs.getString("list", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The transaction with this payment id in the stored list, or null.
     */
    public Transaction findTransaction(int paymentId) {
        // Linear scan in stored order; with duplicate ids the first match wins.
        for (Transaction transaction : fetchLocalTransactions()) {
            if (transaction.getPaymentId() == paymentId) {
                return transaction;
            }
        }
        return null;
    }

    private ArrayList<Transaction> toTransactions(JSONArray list) {
        ArrayList<Transaction> transactions = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Transaction transaction = new Transaction();
            // The opt getters fill a missing field with 0 or an empty string instead of throwing.
            // For example, an entry without paymentId gets 0 and would match a lookup for id 0.
            transaction.paymentId = item.optInt("paymentId");
            transaction.userId = item.optInt("userId");
            transaction.refNumber = item.optString("refNumber");
            transaction.amount = item.optString("amount");
            transaction.description = item.optString("description");
            transaction.date = item.optString("date");
            transaction.status = item.optString("status");
            transactions.add(transaction);
        }
        return transactions;
    }
}
