/*
 * Validates form input in EditText fields and plain strings, and collects the messages of failed
 * checks in one shared static list. The field validators check the trimmed text. On failure they
 * add a localized message to the list, once only, and mark the field through showFieldError, which
 * focuses it, selects its text and shows a cached error icon. Messages stay in the list across
 * calls until clearErrors runs, so a validation pass should clear it first and then read
 * hasErrors.
 */
package com.zaltatro.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class InputValidator {
	/**
	 * Whole-string match of one or more letters in any script, spaces, dots, apostrophes or
	 * hyphens, e.g. "O'Neil-Smith Jr." matches and "R2" does not.
	 */
	private static final Pattern namePattern = Pattern.compile("^[ \\.\\p{L}'\\-]+$");
	

	/**
	 * Distinct messages from failed checks, shared across all fields; addError and the validators
	 * skip a message already present.
	 */
	public static List errors = new ArrayList();
	/**
	 * Loaded once by getErrorIcon and reused for every field.
	 */
	private static Drawable errorIcon;
	public static boolean validatePassword(EditText field) {
        Context context = field.getContext();

		String pwd = field.getText().toString().trim();
		// Trimmed length must be 8 to 63, so 8 characters pass and 64 fail; surrounding spaces do
		// not count.
		boolean is_valid = pwd.length() >= 8 && pwd.length() < 64;
        if (!is_valid) { 
        	String errorString = ZaltaTroApplication.getContext().getString(R.string.WPA2Password);
        	if (!errors.contains(errorString)) {
            	errors.add(errorString);
            }
            InputValidator.showFieldError(field, context);
        } else {
        	// Success clears only the setError text; an icon set by showFieldError stays until
        	// clearErrorState removes it.
        	field.setError(null);
        }
        return is_valid;      
    }

    public static void addError(String error) {
        if (!errors.contains(error)) {
            errors.add(error);
        }
    }

    public static void clearErrors() {
        errors.clear();
    }

	public static void clearErrorState(EditText editText, Context context) {
		editText.requestFocus();
		editText.selectAll();
		// Removes every compound drawable, including any the field had for reasons other than an
		// error.
		editText.setCompoundDrawables(null, null, null, null);
	}

    public static Drawable getErrorIcon(Context context) {
		if(errorIcon == null) {
			errorIcon = context.getResources().getDrawable(R.drawable.error);
		}
        // Bounds are set on each call because setCompoundDrawables draws a drawable only within
        // bounds already set on it; here they match the icon's own size.
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
        return errorIcon;
    }
	public static boolean hasErrors() {
		return errors.size() != 0;
	}
	public static boolean validateRequiredField(EditText field) {
		// Fails only when the trimmed text is empty and the field is not GONE, so a GONE field
		// passes even when blank, while an INVISIBLE one is still checked.
		boolean is_valid = !(field.getText().toString().trim().equals("") && field.getVisibility() != View.GONE);
		if (!is_valid) {
			String errorString = ZaltaTroApplication.getContext().getString(R.string.completeFields);
	        if (!errors.contains(errorString)) {
	        	errors.add(errorString);
	        }
            InputValidator.showFieldError(field, field.getContext());
		} else {
            field.setError(null);
		}

		return is_valid;
	}
	public static void showFieldError(EditText editText, Context context) {
		editText.requestFocus();
		editText.selectAll();

		// The icon goes in the right slot, and the other three slots are emptied.
		editText.setCompoundDrawables(null, null, getErrorIcon(context), null);
	}
	
	public static boolean isValidEmail(String target) {
        return (Patterns.EMAIL_ADDRESS.matcher(target).matches());

	}

	/**
	 * Picks a format by two-letter country code; unlisted codes fall back to exactly five digits.
	 * Matching is case-sensitive, so letters must be capitals, and a null country_id throws from
	 * the string switch.
	 */
	public static boolean isValidPostalCode(String postal_code, String country_id)
	{
		boolean is_valid;
		switch (country_id)
		{
			// These countries accept any non-empty text.
			case "AE": is_valid = postal_code.length() > 0; break;
			case "AR": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "AU": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "AT": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "BE": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "BG": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "BO": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			// Letter, digit, letter, optional space, digit, letter, digit: "K1A 0B1" and "K1A0B1"
			// both pass.
			case "CA": is_valid = postal_code.matches("[ABCEGHJKLMNPRSTVXY][0-9][ABCEGHJKLMNPRSTVWXYZ] ?[0-9][ABCEGHJKLMNPRSTVWXYZ][0-9]"); break;
			case "CH": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "CL": is_valid = postal_code.matches("\\d{5}"); break;
			case "CO": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "CN": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "CY": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "CZ": is_valid = postal_code.matches("\\d{3} \\d{2}"); break;
			case "DK": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "EC": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "EG": is_valid = postal_code.length() > 0; break;
			// One or two capitals, a digit or R, then an optional digit or capital, e.g. "SW1A" or
			// "M1".
			case "GB": is_valid = postal_code.matches("^[A-Z]{1,2}[0-9R][0-9A-Z]?"); break;
			case "HU": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			// A capital and two digits, or the literal D6W, then a space and four digits or
			// capitals, e.g. "A65 F4E2".
			case "IE": is_valid = postal_code.matches("([A-Z]{1}\\d{2}|D6W) [0-9A-Z]{4}"); break;
			case "IL": is_valid = postal_code.length() > 0; break;
			case "IN": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "IQ": is_valid = postal_code.length() > 0; break;
			case "KW": is_valid = postal_code.length() > 0; break;
			case "LB": is_valid = postal_code.length() > 0; break;
			case "LK": is_valid = postal_code.length() > 0; break;
			case "LU": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "LV": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "MT": is_valid = postal_code.matches("[A-Z]{3} \\d{4}"); break;
			case "NL": is_valid = postal_code.matches("\\d{4} [A-Z]{2}"); break;
			case "NO": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "NZ": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "OM": is_valid = postal_code.length() > 0; break;
			case "PH": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "PL": is_valid = postal_code.matches("\\d{2}-\\d{3}"); break;
			// Four digits with an optional hyphen and three more: "1000" and "1000-001" pass.
			case "PT": is_valid = postal_code.matches("\\d{4}(-\\d{3})?"); break;
			case "PY": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "RO": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "RU": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "SA": is_valid = postal_code.length() > 0; break;
			case "SE": is_valid = postal_code.matches("\\d{3} \\d{2}"); break;
			case "SG": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "SI": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "SK": is_valid = postal_code.matches("\\d{3} \\d{2}"); break;
			case "TN": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			// Three or five digits: "100" and "10048" pass, "1004" fails.
			case "TW": is_valid = postal_code.matches("^\\d{3}(\\d{2})?$"); break;
			case "VE": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "VN": is_valid = postal_code.length() == 6 && postal_code.matches("[0-9]+"); break;
			case "ZA": is_valid = postal_code.length() == 4 && postal_code.matches("[0-9]+"); break;
			case "PK": is_valid = postal_code.length() == 5 && postal_code.matches("[0-9]+"); break;
			// Unlisted codes, e.g. "US": "12345" passes, while "1234" and "12345-6789" fail.
			default: is_valid = postal_code.length() == 5 && postal_code.matches("[0-9]+"); break;
		}
		return is_valid;
	}
}
