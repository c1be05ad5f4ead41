/*
 * Shows the app settings as a sectioned list and handles taps on its rows. The loader builds the
 * rows from stored preferences: a section header, then one settings row each for language, update
 * timer, about and logout. Each settings row is tagged with one of the ITEM_ constants, and
 * onItemClick switches on that tag to open the about screen, show a language or timer picker, or
 * log out. Each picker writes its choice back through PreferenceUtils. The timer picker then calls
 * forceRefresh, while the language picker relaunches HomeActivity and finishes the current
 * activity.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.SectionItem;
import uz.via.android.data.SettingsItem;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;

public class SettingsFragment extends ListViewFragment<Item> {

	/**
	 * Row ids stored in each SettingsItem and matched in onItemClick, so the four values must stay
	 * distinct.
	 */
	private static final int ITEM_LOGOUT = 1;
	private static final int ITEM_NOTIFICATION = 2;
	private static final int ITEM_LANGUAGE = 3;
	private static final int ITEM_ABOUT = 4;

	@Override
	protected int getErrorMessage(Exception exception) {
		return 0;
	}

	@Override
	public ListAdapter getListAdapter() {
		// Each call builds a new adapter over the same inherited items list rather than reusing an
		// earlier one.
		return new SettingsListAdapter(getActivity(), items);
	}

	@Override
	public BaseListAdapter getBaseListAdapter() {
		return new SettingsListAdapter(getActivity(), items);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Divider height is zero so rows sit flush; groups are marked by the section header rows
		// the loader inserts.
		listView.setDividerHeight(0);
	}

	@Override
	public boolean useCustomContentView() {
		return false;
	}

	@Override
	public int getCustomContentView() {
		return 0;
	}

	@Override
	public boolean pullToRefreshEnabled() {
		return false;
	}

	@Override
	public int[] getPullToRefreshColorResources() {
		return new int[0];
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Item item = (Item) adapterView.getItemAtPosition(position);
		// Section headers are not SettingsItem, so taps on them do nothing; only settings rows
		// carry an id to switch on.
		if (item instanceof SettingsItem) {
			SettingsItem settingsItem = (SettingsItem) item;

			switch (settingsItem.getId()) {
			case ITEM_ABOUT: {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
				break;
			case ITEM_NOTIFICATION:
				showTimerList();
				break;
			case ITEM_LANGUAGE:
				showLanguageList();
				break;
			case ITEM_LOGOUT:
				logout();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
		// The loader is handed the inherited items list and builds rows in display order, each
		// SectionItem header followed by the one SettingsItem it groups, eight rows in all.
		return new ThrowableLoaderNoAuthenticated<List<Item>>(getContext(), items) {
			@Override
			public List<Item> loadData() throws Exception {
				List<Item> settingsItems = new ArrayList<Item>();

				//language
				SectionItem sectionItemLanguage = new SectionItem(getString(R.string.language));
				settingsItems.add(sectionItemLanguage);

				String lang = PreferenceUtils.getLanguage();
				int titleId;
				// Maps the stored language code to the row's title resource: "uz" and "en" have
				// their own, and any other code, including "ru", shows Russian. lang must not be
				// null, since a switch on a null String throws NullPointerException.
				switch (lang) {
				case "uz":
					titleId = R.string.language_uzbek;
					break;
				case "en":
					titleId = R.string.language_english;
					break;
				default:
					titleId = R.string.language_russian;
					break;
				}
				SettingsItem itemLanguage = new SettingsItem(ITEM_LANGUAGE, titleId);
				settingsItems.add(itemLanguage);
				
				//update timer
				SectionItem sectionItemUpdate = new SectionItem(getString(R.string.update_time));
				settingsItems.add(sectionItemUpdate);

				int updateTimer = PreferenceUtils.getTimer();
				// The same array is the picker's label list in showTimerList, and it must hold at
				// least four entries because indexes 0 to 3 are read here.
				String[] timers = getResources().getStringArray(R.array.entryvalues_choose_timer);
				String timerTxt;
				// Stored values 10, 15 and 20 map to entries 0, 1 and 2. Any other value, such as
				// the 30 saved for the last picker choice, maps to entry 3.
				switch (updateTimer) {
				case 10: {
					timerTxt = timers[0];
				}
					break;
				case 15: {
					timerTxt = timers[1];
				}
					break;
				case 20: {
					timerTxt = timers[2];
				}
					break;
				default: {
					timerTxt = timers[3];
				}
					break;
				}

				// The row shows the array label as text, so it follows the same index as the
				// picker's preselection.
				SettingsItem itemNotification = new SettingsItem(ITEM_NOTIFICATION, timerTxt);
				settingsItems.add(itemNotification);
				
				//About
				SectionItem sectionItemAbout = new SectionItem(getString(R.string.app_name));
				settingsItems.add(sectionItemAbout);

				SettingsItem itemAbout = new SettingsItem(ITEM_ABOUT, getString(R.string.about));
				settingsItems.add(itemAbout);
				
				//Profile
				SectionItem profileItem = new SectionItem(getString(R.string.profile));
				settingsItems.add(profileItem);

				SettingsItem itemLogout = new SettingsItem(ITEM_LOGOUT, getString(R.string.logout));
				settingsItems.add(itemLogout);
				return settingsItems;
			}
		};
	}

	/**
	 * Opens a single-choice language dialog with the current language preselected; it has only a
	 * close button.
	 */
	private void showLanguageList() {

		String lang = PreferenceUtils.getLanguage();
		int item = 0;
		// The preselected index follows the dialog's order: en is 0, uz is 1, and any other code
		// is 2.
		switch (lang) {
		case "en":
			item = 0;
			break;
		case "uz":
			item = 1;
			break;
		default:
			item = 2;
			break;
		}

		String pickTitle = getString(R.string.language);
		// alwaysCallSingleChoiceCallback makes the library call onSelection as soon as an item is
		// tapped, which matters because the dialog has no positive button.
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(pickTitle)
				.items(R.array.entryvalues_choose_language)
				.alwaysCallSingleChoiceCallback()
				.itemsCallbackSingleChoice(item, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						String lang;
						// Maps the tapped index back to a code in the same en, uz, ru order as the
						// preselection; for example, which 1 saves "uz".
						if (which == 0) {
							lang = "en";
						} else if (which == 1) {
							lang = "uz";
						} else {
							lang = "ru";
						}

						PreferenceUtils.saveLanguage(lang);

						Intent intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("language", lang);
						// CLEAR_TOP removes activities above an existing HomeActivity, and
						// SINGLE_TOP lets that instance receive the intent instead of a new one
						// being created.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						// The current activity is finished so it is not left behind the relaunched
						// home screen.
						getActivity().finish();

						return true;
					}
				}).negativeText(R.string.close).build();
		dialog.show();
	}

	private void showTimerList() {
		String pickTitle = getString(R.string.short_update_time);

		int timer = PreferenceUtils.getTimer();

		int item = 0;
		// The preselection uses the same mapping as loadData: 10, 15 and 20 go to 0, 1 and 2, and
		// anything else goes to 3.
		switch (timer) {
		case 10: {
			item = 0;
		}
			break;
		case 15: {
			item = 1;
		}
			break;
		case 20: {
			item = 2;
		}
			break;
		default: {
			item = 3;
		}
			break;
		}

		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()) //
				.title(pickTitle) //
				.items(R.array.entryvalues_choose_timer) //
				.alwaysCallSingleChoiceCallback() //
				.itemsCallbackSingleChoice(item, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						// Index 3 saves 30, so this dialog only ever stores 10, 15, 20 or 30.
						if (which == 0) {
							PreferenceUtils.saveTimer(10);
						} else if (which == 1) {
							PreferenceUtils.saveTimer(15);
						} else if (which == 2) {
							PreferenceUtils.saveTimer(20);
						} else {
							PreferenceUtils.saveTimer(30);
						}

						// The value is saved before forceRefresh, so a list rebuilt by loadData
						// shows the new timer label.
						forceRefresh();

						return true;
					}
				}).negativeText(R.string.close).build();
		dialog.show();
	}
}
