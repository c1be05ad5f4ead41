/*
 * Declares an empty class with no fields or methods.
 */
package uz.via.android.utility;

public class UsPhoneNumberFormatter {
}
