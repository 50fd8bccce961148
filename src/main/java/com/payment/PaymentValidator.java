/*
 * isValid runs the checks in order and stops at the first failure, and each check is also public.
 * The reference date is fixed at construction, so passing a Calendar makes expiry results
 * repeatable.
 */
package com.payment;

import android.text.TextUtils;

import com.support.InputValidator;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Checks the card form: holder and number given, a card type of R.array.paymnet_card_type, a
 * number of 13 to 19 digits that passes the Luhn check, and an expiry month that has not passed
 * at the reference date (today when it is null).
 */
public class PaymentValidator {
    private static final String[] CARD_TYPES = {"Visa", "MasterCard", "American Express"};

    String holder;
    String number;
    int month;
    int year;
    String cardType;
    Calendar today;

    public PaymentValidator(String holder, String number, int month, int year, String cardType, Calendar today) {
        this.holder = holder;
        this.number = number;
        this.month = month;
        this.year = year;
        this.cardType = cardType;
        this.today = today != null ? today : Calendar.getInstance();
    }

    public boolean isValid() {
        return isNotEmpty() && new InputValidator().validate(0, holder) && isCardTypeValid()
                && isCardNumberValid() && isExpiryValid();
    }

    public boolean isNotEmpty() {
        // A holder of spaces only fails through the trim check. The number is only tested for
        // emptiness here.
        return !TextUtils.isEmpty(holder) && !TextUtils.isEmpty(holder.trim()) && !TextUtils.isEmpty(number);
    }

    public boolean isCardTypeValid() {
        // An exact, case-sensitive match, so null or "visa" fails.
        return Arrays.asList(CARD_TYPES).contains(cardType);
    }

    public boolean isCardNumberValid() {
        if (number == null || !number.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // Digits are walked from the right. Every second one is doubled, and 9 is taken off
            // when the result is above 9. For example, 4111111111111111 sums to 8 + 14 + 8 = 30, a
            // multiple of 10, so it passes.
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean isExpiryValid() {
        int thisYear = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to match the form's 1 to 12. With today in
        // March, month 3 of this year passes and month 2 fails, and any month of a later year
        // passes.
        int thisMonth = today.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
    }
}
