/*
 * Strips every character that is not a letter or digit from text entered into an EditText, leaving
 * allowed input untouched.
 */
package com.zaltatro.ui.uiHelpers;

import android.text.InputFilter;
import android.text.Spanned;

/*
Input filter that only allows alphanumeric values to be typed in EditText views
 */
public class AlphanumericFilter implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++)
        {
            char curChar = source.charAt(i);
            if (Character.isLetterOrDigit(curChar))
            {
                sb.append(curChar);
            }
        }
        // Null accepts the input as typed; otherwise the stripped text replaces it, so pasting
        // "a-b 1" inserts "ab1".
        return sb.length() == end - start ? null : sb.toString();
    }
}
