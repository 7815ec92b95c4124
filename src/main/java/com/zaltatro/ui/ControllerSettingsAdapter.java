/*
 * Builds the rows of an expandable settings list for one controller: each group is a settings
 * header and each child is a FormField, whose row layout getChildRowType picks from the header
 * code in ControllerSettingsPresenterImplRF.settingsHeadersEnabled and the public feature flags.
 * getChildView inflates the matching layout, fills it from the field, and wires listeners that
 * push edits back through FormField.updateControllerWithValue. The country spinner and the zip
 * code row share state: the spinner sets selectedCountryCode and clears currentField, then
 * notifyDataSetChanged redraws the zip row with that country's length limit or city list. Flume
 * rows hand their toggle to FlumeToggleListener, which reports back through StringResultCallback.
 */
package com.zaltatro.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import callbacks.ControllerSettingsCallbacks;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.presenter.ControllerSettingsPresenterImplRF;
import com.zaltatro.presenter.ControllerSettingsPresenterImplRF.AlexaUpdateField;
import com.zaltatro.presenter.ControllerSettingsPresenterImplRF.DateUpdateField;
import com.zaltatro.presenter.ControllerSettingsPresenterImplRF.FlumeUpdateField;
import com.zaltatro.presenter.ControllerSettingsPresenterImplRF.GoogleUpdateField;
import com.zaltatro.rainbirdlib.common.CountryCodes;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.CountriesWithCodes;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.AlphanumericFilter;
import com.zaltatro.ui.uiHelpers.FlowFirmwareDialogs;
import com.zaltatro.ui.uiHelpers.FormField;
import com.zaltatro.ui.uiHelpers.SegmentedGroup;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import org.joda.time.base.AbstractDateTime;
import org.joda.time.base.AbstractInstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class ControllerSettingsAdapter extends BaseExpandableListAdapter{

	private final Context context;
	/**
	 * Group keys in display order; the key at a group position selects that group's child list in
	 * childrenByGroup and is also the header text shown by getGroupView.
	 */
	private final List groupKeys;
	/**
	 * Maps each group key to an ArrayList of FormField children; getChildrenCount and getChild
	 * cast the value to ArrayList, so a key with no entry throws NullPointerException.
	 */
	private final HashMap childrenByGroup;
	/**
	 * Parallel arrays of country names and codes, so one spinner position indexes both.
	 */
	private final CountriesWithCodes countries;
	/**
	 * Country codes whose zip row shows a city spinner instead of a text box, each mapped to its
	 * list of city code pairs.
	 */
	private final HashMap zipCodeCities;
	/**
	 * City list of the country shown in the zip row; CitySelectionListener indexes it by spinner
	 * position, so it is replaced before that spinner gets its adapter.
	 */
	private ArrayList<CountryCodes.CityCodePair> cityCodePairs = null;
	/**
	 * selectedCountryCode is set when the country spinner is built or changed, and the zip row
	 * reads it for its length limit and city list; selectedCityCode records the last city picked.
	 */
	private String selectedCityCode, selectedCountryCode;
	/**
	 * Feature flags set by the owner and read by getChildRowType and adjustPositionForHidden on
	 * every call, so new values apply when rows are next built.
	 */
	public boolean forecastEnabled = false;
	public boolean zonesEnabled = false;
	public boolean alexaEnabled = false;
	public boolean hasExtendedOptions = false;
	public boolean legacyLayout = false;
	private final String title;
	/**
	 * Zip code text box of the latest built or refreshed zip row.
	 */
	private EditText zipCodeEditText;

	/**
	 * Tag stored on each inflated row: its view type, the header setting code it was built for,
	 * and its child position; getChildView compares it with the requested row before reusing a
	 * recycled view.
	 */
	private class RowTag{
		public int viewType;
		public int settingValue;
		public int position;
		
		public RowTag(int type, int setting, int position){
			this.viewType = type;
			this.settingValue = setting;
			this.position = position;
		}
	}

	/**
	 * Stores the caller's list and map as given, and loads the country list and the no-zip-code
	 * city map once from the application context.
	 */
	public ControllerSettingsAdapter(final Context context, final List groupKeys, final HashMap childrenByGroup, final String title){

		this.context = context;
		this.groupKeys = groupKeys;
		this.childrenByGroup = childrenByGroup;
		this.countries = CountryCodes.getCountryList(ZaltaTroApplication.getContext());
		this.zipCodeCities = CountryCodes.getNoZipCodeCities(ZaltaTroApplication.getContext());
		this.title = title;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Child count is the size of the group key's list; example: a key mapped to a list of 3
		// fields gives 3.
		return ((ArrayList)childrenByGroup.get(groupKeys.get(groupPosition))).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupKeys.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupKeys.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		View view = convertView;


		final String item = (String)getGroup(groupPosition);
		// The header layout is inflated only when no recycled view is offered; a recycled one
		// keeps its layout and only gets new text and a new arrow.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.control_group_item, null);
		}

		TextView indicatorView = (TextView)view.findViewById(R.id.indicatorView);
		// The arrow icon string follows the expanded state, pointing up while the group is open.
		if(isExpanded){
			indicatorView.setText(this.context.getString(R.string.awesome_icon_up_arrow));
		} else {
			indicatorView.setText(this.context.getString(R.string.awesome_icon_down_arrow));
		}

		TextView item1 = (TextView) view.findViewById(R.id.controlGroupTextView);

		item1.setText(item);
		return  view;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ArrayList)childrenByGroup.get(groupKeys.get(groupPosition))).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;

		// The type comes from the header and position, not from the field, so changing the
		// position mapping changes which layout a field gets.
		final int type = getChildRowType(groupPosition, childPosition);
		final FormField field = (FormField)getChild(groupPosition, childPosition);

		// A recycled view is either returned unchanged or replaced by a new row below; only a zip
		// row recycled as a zip row is refreshed in place first.
		if (convertView != null){
			RowTag tag = (RowTag)convertView.getTag();

			// A reused zip code row is refreshed for the currently selected country
			if(type == 10 && tag.viewType == 10) {
				// Refreshing in place lets a country change, which empties currentField and calls
				// notifyDataSetChanged, show the new country's length limit or city list on the
				// existing row.
				currentField = field;

				final TextView textView = (TextView) convertView.findViewById(R.id.controlFieldTextView);
				try {
					zipCodeEditText = (EditText) convertView.findViewById(R.id.zipCodeEditText);
				}  catch (Exception e){
					e.toString().length();
				}
				final EditText editText = zipCodeEditText;
				final Spinner cityCodeSpinner = (Spinner) convertView.findViewById(R.id.cityCodeSpinner);

				textView.setText(field.getFieldName());
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

				if (field.getFieldLength() > 0) {
					editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(field.getFieldLength())});
				}
				editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(CountryCodes.zipCodeLength(selectedCountryCode))});


				// Countries listed in zipCodeCities show the city spinner instead of the text box,
				// and the text box is emptied.
				if (zipCodeCities.containsKey(selectedCountryCode)) {
					editText.setVisibility(View.GONE);
					cityCodeSpinner.setVisibility(View.VISIBLE);

					//Clear ZipCode EditText
					editText.setText("");

					int selectedIndex = 0;
					cityCodePairs = (ArrayList) zipCodeCities.get(selectedCountryCode);
					ArrayAdapter<CountryCodes.CityCodePair> adapter = new ArrayAdapter<CountryCodes.CityCodePair>(ZaltaTroApplication.getContext(), R.layout.rb_spinner_item, cityCodePairs.toArray(new CountryCodes.CityCodePair[cityCodePairs.size()]));
					adapter.setDropDownViewResource(R.layout.rb_spinner_item);
					cityCodeSpinner.setAdapter(adapter);

					// Preselects the city whose code equals the stored value; with no match or no
					// value, the first city stays selected.
					if (field.getFieldValue() != null) {
						for (int i = 0; i < cityCodePairs.size(); i++) {
							if (field.getFieldValue().equals(cityCodePairs.get(i).cityCode)) {
								selectedIndex = i;
								break;
							}
						}
					}

					// The single shared cityCodeListener is pointed at this field after the
					// selection is set, so a later pick writes the city code to this field.
					cityCodeSpinner.setOnItemSelectedListener(cityCodeListener);
					cityCodeSpinner.setSelection(selectedIndex, false);
					cityCodeListener.currentField = field;
				} else {
					editText.setVisibility(View.VISIBLE);

					if (cityCodeSpinner != null) {
						cityCodeSpinner.setVisibility(View.GONE);
					}

					// The shared watcher is detached before setText so filling in the stored value
					// is not written through the field it pointed at before; it is then retargeted
					// and reattached.
					if (fieldWatcher != null) {
						editText.removeTextChangedListener(fieldWatcher);
					}

					editText.setText(field.getFieldValue());
					fieldWatcher.currentField = field;
					fieldWatcher.inputView = editText;
					editText.addTextChangedListener(fieldWatcher);
				}
			}

			if (tag != null) {

				// Only a recycled view whose tag matches the requested row is returned as is; any
				// other recycled view is dropped and a new row is inflated below.
				if (type == tag.viewType && groupPosition == tag.settingValue && childPosition == tag.position){
					return(view);
				}
			}
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header setting code of this group, stored in every new RowTag and used to pick
		// per-header behaviour such as the help button or the AP lock.
		final int settingValue = (ControllerSettingsPresenterImplRF.settingsHeadersEnabled.get(groupPosition)).intValue();

		// Build the row for the child's view type
		switch (type){
			case 5: { // on/off switch
				view = inflater.inflate(R.layout.switch_item, parent, false);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.notificationLabel);
				final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.notificationToggle);
				textView.setText(field.getFieldName());
				toggleButton.setEnabled(field.isEnabled());
				// The stored value is text; parseBoolean treats anything other than a
				// case-insensitive "true", including null, as off.
				toggleButton.setChecked(Boolean.parseBoolean(field.getFieldValue()));
				toggleButton.setTag(field.getTagValue());

				// Each change is written back as the string "true" or "false".
				toggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> updateToggleValue(field, toggleButton, buttonView, isChecked));

				// Switches under header code 6 are disabled while RPCRequestManager reports the
				// controller on AP.
				if ((settingValue == 6)) {
					if (RPCRequestManager.getInstance().isControllerOnAP()) {
						toggleButton.setEnabled(false);
					}
				}

				// Only header code 1 switches show the help button, which opens the forecast help
				// text through the context's ControllerSettingsCallbacks.
				if (settingValue == 1) {
					final ToggleButton helpButton = (ToggleButton) view.findViewById(R.id.helpButton);

					helpButton.setVisibility(View.VISIBLE);
					helpButton.setOnClickListener(v -> showForecastHelp(helpButton, v));
				}
				break;
			}
			case 15: { // rain sensor switch
				view = inflater.inflate(R.layout.rain_sensor_item, parent, false);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.sensorToggle);
				toggleButton.setEnabled(field.isEnabled());
				toggleButton.setChecked(Boolean.parseBoolean(field.getFieldValue()));

				toggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> updateSensorValue(field, toggleButton, buttonView, isChecked));
				break;
			}
			case 11: { // segmented radio group

				//Setting Value for radio item
				if (settingValue == 1) {


					// The child position picks the segment: 3 is rain probability, 4 forecast rain
					// amount, and any other the delay in days.
					switch (childPosition) {
						case 3: {
							RadioGroup.OnCheckedChangeListener checkedListener;
							int resource;
							int checked;

							// isProbabilityAlt swaps in the 70/80/90 layout; an unknown stored
							// value checks the lowest choice in either layout, e.g. "60" checks
							// the 70 button in the alternate layout and the 50 button otherwise.
							if (isProbabilityAlt) {
								checkedListener = (group, checkedId) -> onProbabilityAltChecked(field, group, checkedId);
								resource = R.layout.forecast_probability_segment_item_isk;

								switch (field.getFieldValue()) {
									case "70": {
										checked = R.id.seventyRadio;
										break;
									}
									case "80": {
										checked = R.id.eightyRadio;
										break;
									}
									case "90": {
										checked = R.id.ninetyRadio;
										break;
									}
									default: {
										checked = R.id.seventyRadio;
										break;
									}
								}

							} else {
								checkedListener = (group, checkedId) -> onProbabilityChecked(field, group, checkedId);
								resource = R.layout.forecast_probability_segment_item;

								switch (field.getFieldValue()) {
									case "50": {
										checked = R.id.fiftyRadio;
										break;
									}
									case "75": {
										checked = R.id.seventyFiveRadio;
										break;
									}
									case "100": {
										checked = R.id.oneHundredRadio;
										break;
									}
									default: {
										checked = R.id.fiftyRadio;
										break;
									}
								}
							}

							view = inflater.inflate(resource, parent, false);
							view.setTag(new RowTag(type, settingValue, childPosition));

							final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
							textView.setText(field.getFieldName());
							final RadioGroup radioGroup = (SegmentedGroup) view.findViewById(R.id.forecastSegment);
							// The listener maps the checked button id back to its string through
							// probabilityToValue.
							radioGroup.setOnCheckedChangeListener(checkedListener);
							radioGroup.check(checked);
							break;
						}
						case 4: {
							RadioGroup.OnCheckedChangeListener checkedListener;
							int resource;
							int checked;

							checkedListener = (group, checkedId) -> onForecastChecked(field, group, checkedId);
							resource = R.layout.forecasted_rain_segment_item;

							// Stored values must match these strings exactly; "0.50" does not
							// match "0.5" and falls back to eighthRadio.
							switch (field.getFieldValue()) {
								case "0.125": {
									checked = R.id.eighthRadio;
									break;
								}
								case "0.25": {
									checked = R.id.fourthRadio;
									break;
								}
								case "0.5": {
									checked = R.id.oneHalfRadio;
									break;
								}
								case "0.75": {
									checked = R.id.threeFourthsRadio;
									break;
								}
								default: {
									checked = R.id.eighthRadio;
									break;
								}
							}

							view = inflater.inflate(resource, parent, false);
							view.setTag(new RowTag(type, settingValue, childPosition));

							final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
							textView.setText(field.getFieldName());
							final RadioGroup radioGroup = (SegmentedGroup) view.findViewById(R.id.forecastSegment);
							radioGroup.setOnCheckedChangeListener(checkedListener);
							radioGroup.check(checked);
							break;
						}
						default: {
							RadioGroup.OnCheckedChangeListener checkedListener;
							int resource;
							int checked;

							checkedListener = (group, checkedId) -> onDelayChecked(field, group, checkedId);
							resource = R.layout.forecast_delay_segment_item;

							switch (field.getFieldValue()) {
								case "1": {
									checked = R.id.oneDayRadio;
									break;
								}
								case "2": {
									checked = R.id.twoDaysRadio;
									break;
								}
								default: {
									checked = R.id.oneDayRadio;
									break;
								}
							}

							view = inflater.inflate(resource, parent, false);
							view.setTag(new RowTag(type, settingValue, childPosition));

							final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
							textView.setText(field.getFieldName());
							final RadioGroup radioGroup = (SegmentedGroup) view.findViewById(R.id.forecastSegment);
							radioGroup.setOnCheckedChangeListener(checkedListener);
							radioGroup.check(checked);
							break;
						}
					}
				}
				break;
			}

			case 12:{ // Alexa
				// The field for this row must be an AlexaUpdateField; any other FormField throws
				// ClassCastException here.
				final AlexaUpdateField alexaField = (AlexaUpdateField)field;

				view = inflater.inflate(R.layout.alexa_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.notificationLabel);
				final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.notificationToggle);
				final EditText editText = (EditText) view.findViewById(R.id.alexaEmailEditText);
				final Button syncButton = (Button) view.findViewById(R.id.syncAlexaButton);

				textView.setText(field.getFieldName());
				// The checked state is set before the listener is attached, so showing the row
				// writes nothing.
				toggleButton.setChecked(alexaField.isActive());

				// The email can be edited only while the link is off, and sync can be used only
				// while it is on.
				editText.setEnabled(!toggleButton.isChecked());
				syncButton.setEnabled(toggleButton.isChecked());

				editText.setText(alexaField.email);

				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// On each toggle the typed email is written and validated before the
						// toggle state; the toggle value is written only when InputValidator
						// reports no errors.
						field.updateControllerWithValue(toggleButton.getContext().getString(R.string.alexa_email), editText);

						field.validate();

						if(!InputValidator.hasErrors()){
							field.updateControllerWithValue(toggleButton.getContext().getString(R.string.amazon_alexa), toggleButton);

							editText.setEnabled(!isChecked);
							syncButton.setEnabled(isChecked);
						} else {
							// On errors the toggle is forced off; setChecked fires this listener
							// again only if the state changes, so a failed switch-on runs one more
							// pass with isChecked false.
							toggleButton.setChecked(false);
							editText.setEnabled(true);
						}
					}
				});

				syncButton.setOnClickListener(v -> syncAlexaNames(alexaField, v));

				// While the controller is on AP, every control in the row is disabled, overriding
				// the states set above.
				if(RPCRequestManager.getInstance().isControllerOnAP()){
					toggleButton.setEnabled(false);
					editText.setEnabled(false);
					syncButton.setEnabled(false);
				}
				break;
			}
			case 13:{ // Google Home
				final GoogleUpdateField googleField = (GoogleUpdateField)field;

				view = inflater.inflate(R.layout.google_home_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.notificationLabel);
				final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.notificationToggle);
				final EditText editText = (EditText) view.findViewById(R.id.googleEmailEditText);

				textView.setText(field.getFieldName());
				toggleButton.setChecked(googleField.isActive());
				editText.setEnabled(!toggleButton.isChecked());
				editText.setText(googleField.email);

				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Same flow as the Alexa row without a sync button: the email goes first,
						// then validation, then the toggle value.
						field.updateControllerWithValue(toggleButton.getContext().getString(R.string.google_email), editText);

						field.validate();

						if(!InputValidator.hasErrors()){
							field.updateControllerWithValue(toggleButton.getContext().getString(R.string.google_home), toggleButton);
							editText.setEnabled(!isChecked);
						} else {
							toggleButton.setChecked(false);
							editText.setEnabled(true);
						}
					}
				});

				if(RPCRequestManager.getInstance().isControllerOnAP()){
					toggleButton.setEnabled(false);
					editText.setEnabled(false);
				}
				break;
			}
			case 14: { // Flume
				final FlumeUpdateField flumeField = (FlumeUpdateField)field;

				view = inflater.inflate(R.layout.flume_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.notificationLabel);
				final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.notificationToggle);
				// The context must be a ControllerSettingsActivity, because FlumeToggleListener
				// starts authorization through it.
				final ControllerSettingsActivity activity = (ControllerSettingsActivity)context;

				textView.setText(field.getFieldName());
				// The state is set before the listener is attached, so showing an active row does
				// not start authorization.
				toggleButton.setChecked(flumeField.isActive());

				toggleButton.setOnCheckedChangeListener(new FlumeToggleListener(this, activity, field, toggleButton));

				if(RPCRequestManager.getInstance().isControllerOnAP()){
					toggleButton.setEnabled(false);
				}
				break;
			}
			case 16: { // firmware update
				view = inflater.inflate(R.layout.controller_setting_fw_update_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
				final EditText editText = (EditText) view.findViewById(R.id.controlFieldEditText);

				textView.setText(field.getFieldName());
				// The value is shown as read-only text in place of the text box, and the button
				// opens the flow firmware failure dialog.
				editText.setVisibility(View.GONE);

				final TextView disabledText = (TextView) view.findViewById(R.id.controlFieldDisabledText);
				disabledText.setText(field.getFieldValue());
				disabledText.setVisibility(View.VISIBLE);


				final Button updateButton = (Button) view.findViewById(R.id.button);

				if (updateButton != null) {
					updateButton.setText(context.getString(R.string.miseajour));

					updateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FlowFirmwareDialogs.showFlowFwFailureDialog(context);
						}
					});
				}

				switch (type){
					case 4:{
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
					}
					case 7:{
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
					}
					case 6:{
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					}
					default:{
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					}
				}

				if (field.getFieldLength() > 0) {
					editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.getFieldLength())});
				}
				break;
			}
			case 9: { // button
				view = inflater.inflate(R.layout.controller_setting_button_item, parent, false);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final Button button = (Button) view.findViewById(R.id.button);
				button.setText(field.getFieldName());
				button.setEnabled(field.isEnabled());
				// The button text turns rbGreen only when the value is exactly "true"; the value
				// must be non-null, since equals is called on it.
				if (field.getFieldValue().equals("true")){
					button.setTextColor(ContextCompat.getColor(context, R.color.rbGreen));
				} else {
					button.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray_disabled));
				}
				// A click writes null through the field.
				button.setOnClickListener(v -> clearFieldValue(field, button, v));
				break;
			}
			case 8:{ // spinner
				view = inflater.inflate(R.layout.controller_setting_spinner_item, parent, false);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
				final Spinner spinner = (Spinner) view.findViewById(R.id.securitySpinner);

				textView.setText(field.getFieldName());

				int selectedIndex = 0;

				List<String> items = new ArrayList<>();
				// The field name decides the content: country names, or one entry per
				// SecurityOption; any other name leaves the spinner empty.
				if(field.getFieldName().equals(this.context.getString(R.string.controllerCountry))) {
					items = new ArrayList<>(Arrays.asList(countries.countries));

					int i = 0;
					// The loop has no break, so the last matching code wins; with no match, index
					// 0 is used.
					for(String code : countries.countryCodes){
						if (field.getFieldValue().equals(code)){
							selectedIndex = i;
						}
						i++;
					}
				} else 	if (field.getFieldName().equals(this.context.getString(R.string.wifiSecurity))){
					int i = 0;
					for (RBAccessPointConfig.SecurityOption option : RBAccessPointConfig.SecurityOption.values()){
						// valueOf needs the stored value to be an exact SecurityOption constant
						// name, or it throws IllegalArgumentException; entries show getValue()
						// upper-cased, while a selection writes back name().
						if (RBAccessPointConfig.SecurityOption.valueOf(field.getFieldValue()) == option){
							selectedIndex = i;
						}

						items.add(option.getValue().toUpperCase());
						i++;
					}
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, items);
				adapter.setDropDownViewResource(R.layout.spinner_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(selectedIndex, false);

				if (field.getFieldName().equals(this.context.getString(R.string.controllerCountry))) {
					// getChildRowType places the zip row right after the country spinner under
					// header 0, and that row reads the code stored here for its length and city
					// list.
					selectedCountryCode = countries.countryCodes[selectedIndex];
				}

				if (field.getFieldName().equals(this.context.getString(R.string.controllerCountry))) {
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// A pick writes the country code, keeps it for the zip row, empties
							// the zip field's value and redraws the list so the zip row is
							// refreshed for the new country.
							field.updateControllerWithValue(countries.countryCodes[position], spinner);

							selectedCountryCode = countries.countryCodes[position];

							if (currentField != null) {
								currentField.setFieldValue("");
							}

							notifyDataSetChanged();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
				} else if (field.getFieldName().equals(this.context.getString(R.string.wifiSecurity))) {
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// The position maps back through SecurityOption.values(), which is the
							// same order used to fill the list.
							field.updateControllerWithValue(RBAccessPointConfig.SecurityOption.values()[position].name(), spinner);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
				}
				break;
			}
			case 10:{ // zip code or city code
				view = inflater.inflate(R.layout.zipcode_item, null);

				view.setTag(new RowTag(type, settingValue, childPosition));

				// currentField and zipCodeEditText now point at this row, so a country change can
				// clear it.
				currentField = field;

				final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
				final EditText editText = (EditText) view.findViewById(R.id.zipCodeEditText);
				zipCodeEditText = editText;
				final Spinner cityCodeSpinner = (Spinner) view.findViewById(R.id.cityCodeSpinner);

				textView.setText(field.getFieldName());
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

				if (field.getFieldLength() > 0) {
					editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(field.getFieldLength())});
				}
				editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(CountryCodes.zipCodeLength(selectedCountryCode))});


				if (zipCodeCities.containsKey(selectedCountryCode)) {
					editText.setVisibility(View.GONE);
					cityCodeSpinner.setVisibility(View.VISIBLE);

					//Clear ZipCode EditText
					editText.setText("");

					// Example: if the stored value equals the code of the third city pair, index 2
					// is selected; cityCodePairs is replaced with this country's list before the
					// shared listener can read it.
					int selectedIndex = 0;
					cityCodePairs = (ArrayList) zipCodeCities.get(selectedCountryCode);
					ArrayAdapter<CountryCodes.CityCodePair> adapter = new ArrayAdapter<CountryCodes.CityCodePair>(ZaltaTroApplication.getContext(), R.layout.rb_spinner_item, cityCodePairs.toArray(new CountryCodes.CityCodePair[cityCodePairs.size()]));
					adapter.setDropDownViewResource(R.layout.rb_spinner_item);
					cityCodeSpinner.setAdapter(adapter);

					if (field.getFieldValue() != null) {
						for (int i = 0; i < cityCodePairs.size(); i++) {
							if (field.getFieldValue().equals(cityCodePairs.get(i).cityCode)) {
								selectedIndex = i;
								break;
							}
						}
					}

					cityCodeSpinner.setOnItemSelectedListener(cityCodeListener);
					cityCodeSpinner.setSelection(selectedIndex, false);
					cityCodeListener.currentField = field;
				} else {

					// Here setText runs before the watcher is attached, so showing the stored
					// value does not write it back.
					editText.setText(field.getFieldValue());

					if (fieldWatcher != null) {
						editText.removeTextChangedListener(fieldWatcher);
					}

					fieldWatcher.currentField = field;
					fieldWatcher.inputView = editText;
					editText.addTextChangedListener(fieldWatcher);
				}
				break;
			}
			case 2:{ // date picker
				view = inflater.inflate(R.layout.settings_text_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
				final TextView editText = (TextView) view.findViewById(R.id.controlFieldEditText);

				textView.setText(field.getFieldName());
				editText.setText(field.getFieldValue());

				// A tap opens a date dialog seeded from the field value, which must parse in the
				// medium date format.
				editText.setOnClickListener(v -> showDatePicker(field, editText, v));

				break;
			}
			case 1:{ // time picker
				view = inflater.inflate(R.layout.settings_text_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
				final TextView editText = (TextView) view.findViewById(R.id.controlFieldEditText);

				textView.setText(field.getFieldName());
				editText.setText(field.getFieldValue());

				// A tap opens a time dialog seeded from the field value, which must parse with the
				// app's time format.
				editText.setOnClickListener(v -> showTimePicker(field, editText, v));

				break;
			}
			case 17:{ // empty placeholder
				view = inflater.inflate(R.layout.dummy, null);
				view.setTag(new RowTag(type, settingValue, childPosition));
				break;
			}
			default:{ // text entry
				view = inflater.inflate(R.layout.edittext_item, null);
				view.setTag(new RowTag(type, settingValue, childPosition));

				final TextView textView = (TextView) view.findViewById(R.id.controlFieldTextView);
				final EditText editText = (EditText) view.findViewById(R.id.controlFieldEditText);

				textView.setText(field.getFieldName());

				// Type 3 shows the value as read-only text; type 4 masks it, and regex "." turns
				// every character except line breaks into "*", e.g. "abc12" shows "*****".
				if (type == 3 ){
					editText.setVisibility(View.GONE);

					final TextView disabledText = (TextView) view.findViewById(R.id.controlFieldDisabledText);
					disabledText.setText(field.getFieldValue());
					disabledText.setVisibility(View.VISIBLE);
				} else if (type == 4 ){
					editText.setVisibility(View.GONE);

					final TextView disabledText = (TextView) view.findViewById(R.id.controlFieldDisabledText);
					disabledText.setText(field.getFieldValue().replaceAll(".", "*"));
					disabledText.setVisibility(View.VISIBLE);
				} else {
					editText.setText(field.getFieldValue());
					// Editable rows write the full text through the field after every change.
					editText.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
							field.updateControllerWithValue(s.toString(), editText);
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
													  int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before,
												  int count) {
						}
					});
				}

				// Types 4 and 7 get password input, 6 gets numeric input, and all others get plain
				// text.
				switch (type){
					case 4:{
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
					}
					case 6:{
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					}
					case 7:{
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
					}
					default:{
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					}
				}

				if (field.getFieldLength() > 0)	{
					// Type 7 puts the alphanumeric filter and a length limit ahead of the box's
					// current filters and keeps those; other types replace all filters with just
					// the length limit.
					if (type == 7){
						List<InputFilter> filters = new ArrayList<InputFilter>(Arrays.asList(editText.getFilters()));

						AlphanumericFilter alphanumericFilter = new AlphanumericFilter();

						filters.add(0, alphanumericFilter);
						filters.add(1, new InputFilter.LengthFilter(field.getFieldLength()));
						editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
					} else {
						editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.getFieldLength())});
					}
				}
				break;
			}
		}

		return view;
	}

	// Maps a settings header and child position to the row's view type
	private int getChildRowType(final int groupPosition, final int childPosition){
		// Row types: 1 time, 2 date, 3 read-only, 4 masked, 5 switch, 6 number, 7 password, 8
		// spinner, 9 button, 10 zip or city, 11 segment, 12 Alexa, 13 Google, 14 Flume, 15 rain
		// sensor, 16 firmware, 17 placeholder; any unmatched case ends at 0, a plain text box.
		final int settingsType = (ControllerSettingsPresenterImplRF.settingsHeadersEnabled.get(groupPosition)).intValue();

		switch (settingsType){
			// Under header 0, when isProbabilityAlt is false and forecastEnabled is true, only
			// children 1 to 3 get types (7, 1, 2); otherwise child 1 is the country spinner and
			// child 2 the zip row. Example: with extended options and hasExtraStep, child 6 gives
			// 16.
			case 0: {
				if(!isProbabilityAlt) {
					if (!forecastEnabled) {
						if (!hasExtendedOptions) {
							switch (childPosition) {
								case 1:
									return 8;
								case 2:
									return 10;
								case 3:
									return 7;
								case 4:
									return 1;
								case 5:
									return 2;
								case 6:
									return 15;
							}
						} else {
							switch (childPosition) {
								case 1:
									return 8;
								case 2:
									return 10;
								case 3:
									return 7;
								case 4:
									return 1;
								case 5:
									return 2;
								case 6:
									if (hasExtraStep) {
										return 16;
									}
									return 3;
								case 7:
									return 15;
							}
						}
					} else {
						switch (childPosition) {
							case 1:
								return 7;
							case 2:
								return 1;
							case 3:
								return 2;
						}
					}
				} else {
					switch (childPosition) {
						case 1:
							return 8;
						case 2:
							return 10;
						case 3:
							return 7;
						case 4:
							return 1;
						case 5:
							return 2;
						case 6:
							if (hasExtraStep) {
								return 16;
							}
							return 3;
						case 7:
							return 15;
					}
				}
				break;
			} case 4:{
				switch (childPosition){
					case 0:
					case 1:
						return 3;
					case 2:
						return 4;
					case 3:
						return 3;
					case 4:
						return 9;
				}
				break;
			} case 3: {
				return 5;
			} case 1:{
				if(forecastEnabled) {
					if (isProbabilityAlt) {
						switch (childPosition) {
							case 0:
							case 1:
								return 17;
							case 2:
								return 5;
							case 3:
							case 4:
							case 5:
								return 11;

						}
					} else {
						switch (childPosition) {
							case 0:
								return 8;
							case 1:
								return 10;
							case 2:
								return 5;
							case 3:
							case 4:
							case 5:
								return 11;

						}
					}
				}
				break;
			} case 5:{
				return 3;
			} case 6:{
				return 5;
			} case 7:{
				// Under header 7, isAlternateRange adds a leading switch before Alexa, Google and
				// Flume; example: child 0 gives 5 with it and 12 without, and positions past the
				// table give 5.
				int[] title = {5, 12, 13, 14};
				int[] noTitle = {12, 13, 14};

				if (isAlternateRange){
					if (title.length > childPosition){
						return title[childPosition];
					}
				} else {
					if (noTitle.length > childPosition){
						return noTitle[childPosition];
					}
				}

				return 5;
			} case 2:{
				if(childPosition == 0){
					return 5;
				} else if(childPosition == 1){
					return 9;
				}
				break;
			}
		}
		return 0;
	}

	/**
	 * One watcher and one city listener are shared by every zip row; each build or refresh
	 * retargets them at the current field, so only the latest zip row writes values.
	 */
	private FieldTextWatcher fieldWatcher = new FieldTextWatcher();

	/**
	 * Field of the latest zip row; the country listener empties its value when the country
	 * changes.
	 */
	private FormField currentField = null;

	/**
	 * Writes the whole text to currentField after each change; currentField and inputView must be
	 * set before the watcher is attached.
	 */
	private class FieldTextWatcher implements TextWatcher{
		public View inputView;
		public FormField currentField;

		@Override
		public void afterTextChanged(Editable s) {
			currentField.updateControllerWithValue(s.toString(), inputView);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private class CitySelectionListener implements AdapterView.OnItemSelectedListener {

		public FormField currentField = null;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes cityCodePairs, which holds the city list of the zip row's
			// country.
			selectedCityCode = cityCodePairs.get(position).cityCode;

			//Save the updated city code
			if (currentField != null) {
				currentField.updateControllerWithValue(selectedCityCode, view);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// With nothing selected, the first city is remembered but not written to the field.
			selectedCityCode = cityCodePairs.get(0).cityCode;
		}
	};

	private CitySelectionListener cityCodeListener = new CitySelectionListener();

	private static void updateToggleValue(FormField field, ToggleButton toggleButton, CompoundButton buttonView, boolean isChecked){

		field.updateControllerWithValue((isChecked ? "true" : "false"), toggleButton);
	}

	private void showForecastHelp(ToggleButton toggleButton, View v){

		((ControllerSettingsCallbacks)context).showHelpDialog(toggleButton.getContext().getString(R.string.forecastedRainHelp));
	}

	private void showTimePicker(final FormField field, final TextView textView, final View v){


		final String format =  StringUtils.getTimeFormat();
		// The stored time must parse with the app's time pattern; the dialog opens at that hour
		// and minute and uses 24-hour mode when the device setting asks for it.
		AbstractDateTime fields = DateTime.parse(field.getFieldValue(), DateTimeFormat.forPattern(format));

		TimePickerDialog.OnTimeSetListener onTimeSetListener =  (view, hourOfDay, minute) -> onTimePicked(format, field, textView, view, hourOfDay, minute);
		new TimePickerDialog(context, onTimeSetListener, fields.getHourOfDay(), fields.getMinuteOfHour(), DateFormat.is24HourFormat(ZaltaTroApplication.getContext())).show();
	}

	private void onTimePicked(String format, FormField field, TextView textView, TimePicker view, int hourOfDay, int minute){

		// Only a picker still on screen updates the field and the text.
		if(view.isShown())
		{
			AbstractDateTime outputFields;
			try {
				outputFields = new DateTime().withTime(hourOfDay, minute,  // Heures minutes secondes millisecondes
						0, 0);
			} catch (Exception e) {
				outputFields = new DateTime().withTime(3, minute,  // Heures minutes secondes millisecondes
						0, 0);
			}
			// The picked time is put on today's date and formatted with the same pattern it was
			// parsed with, so the stored text keeps one format.
			String timeText = outputFields.toString(format);

			field.updateControllerWithValue(timeText, textView);
			textView.setText(timeText);
		}
	}

	private void showDatePicker(final FormField field, final TextView textView, final View v){


		final AbstractDateTime fields = DateTime.parse(field.getFieldValue(), DateTimeFormat.mediumDate());

		DatePickerDialog.OnDateSetListener onDateSetListener =  (view, year, month, day) -> onDatePicked(field, textView, view, year, month, day);
		// Joda months run 1 to 12 and the dialog's months 0 to 11, so March is passed as 2, and
		// onDatePicked adds 1 back.
		new DatePickerDialog(context, onDateSetListener,fields.getYear(), fields.getMonthOfYear()-1,fields.getDayOfMonth()).show();
	}

	private void onDatePicked(FormField field, TextView textView, DatePicker view, int year, int month, int day)
	{
		if(view.isShown())
		{
			final AbstractInstant date = new DateTime().withDate(
					year,
					month + 1,
					day);

			// The field must be a DateUpdateField; the picked date keeps the current time of day,
			// and the Interval contains min but not max, so the check is made on that instant.
			final DateTime min = ((DateUpdateField)field).minimumValidDate;
			final DateTime max = ((DateUpdateField)field).maximumValidDate;

			final boolean inRange = new Interval(min, max).contains(date);
			if (inRange){
				final String dateText = date.toString(DateTimeFormat.mediumDate());

				field.updateControllerWithValue(dateText, textView);
				textView.setText(dateText);
			} else {
				androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(context);
				ad.setTitle(context.getString(R.string.dateNotSet));
				ad.setMessage(context.getString(R.string.outsideRange));
				ad.setCancelable(false);

				ad.setNeutralButton(context.getString(R.string.ok), (dialog, which) -> dismissDialog(dialog, which));

				ad.create().show();
			}
		}

	}

	private static void syncAlexaNames(AlexaUpdateField field, View v){
		field.syncCustomProgramAndStationNames();
	}

	private static void dismissDialog(DialogInterface dialog, int which)
	{

	}


	private static void updateSensorValue(FormField field, ToggleButton toggleButton, CompoundButton buttonView, boolean isChecked){


		field.updateControllerWithValue((isChecked ? "true" : "false"), toggleButton);
	}

	private void onProbabilityAltChecked(FormField field, RadioGroup radioGroup, int checkedId){

		field.updateControllerWithValue(probabilityToValue(checkedId), radioGroup);
	}

	private void onProbabilityChecked(FormField field, RadioGroup radioGroup, int checkedId){

		field.updateControllerWithValue(probabilityToValue(checkedId), radioGroup);
	}

	private void onForecastChecked(FormField field, RadioGroup radioGroup, int checkedId){

		field.updateControllerWithValue(forecastToValue(checkedId), radioGroup);
	}

	private void onDelayChecked(FormField field, RadioGroup radioGroup, int checkedId){

		field.updateControllerWithValue(delayToValue(checkedId), radioGroup);
	}

	/**
	 * Unknown ids give "1".
	 */
	private String delayToValue(int checkedId){

		String delay = "1";

		if (checkedId == R.id.oneDayRadio){
			delay = "1";
		} else if (checkedId == R.id.twoDaysRadio){
			delay = "2";
		}

		return(delay);
	}

	/**
	 * Unknown ids give "0", which is none of the four values this row shows.
	 */
	private String forecastToValue(int checkedId){

		String fontSize = "0";

		if (checkedId == R.id.eighthRadio){
			fontSize = "0.125";
		} else if (checkedId == R.id.fourthRadio){
			fontSize = "0.25";
		} else if (checkedId == R.id.oneHalfRadio){
			fontSize = "0.5";
		} else if (checkedId == R.id.threeFourthsRadio){
			fontSize = "0.75";
		}

		return(fontSize);
	}

	/**
	 * Maps both layouts' ids to their percent string, e.g. eightyRadio gives "80"; unknown ids
	 * give "0".
	 */
	private String probabilityToValue(int checkedId){

		String fontSize = "0";

		if (checkedId == R.id.fiftyRadio){
			fontSize = "50";
		} else if (checkedId == R.id.seventyFiveRadio){
			fontSize = "75";
		} else if (checkedId == R.id.oneHundredRadio){
			fontSize = "100";
		} else if (checkedId == R.id.seventyRadio){
			fontSize = "70";
		} else if (checkedId == R.id.eightyRadio){
			fontSize = "80";
		} else if (checkedId == R.id.ninetyRadio){
			fontSize = "90";
		}

		return(fontSize);
	}

	private static void clearFieldValue(FormField field, Button button, View v){
		field.updateControllerWithValue(null, button);
	}

	public boolean isProbabilityAlt = false;
	public boolean isAlternateRange = false;
	public boolean hasExtraStep = false;

	/**
	 * Counts the disabled forecast, zones and Alexa sections and shifts every position above 0 by
	 * that count; example: forecast and Alexa off gives 2, so 3 becomes 5 and 0 stays 0.
	 */
	public int adjustPositionForHidden(int position){
		int minimumAdjustment = 0;

		if(!forecastEnabled){
			minimumAdjustment++;
		}

		if(!zonesEnabled){
			minimumAdjustment++;
		}

		if(!alexaEnabled){
			minimumAdjustment++;
		}

		if(position > 0){
			position += minimumAdjustment;
		}
		return position;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public HashMap getChildrenByGroup(){
		return this.childrenByGroup;
	}

	/**
	 * Single-string callback; FlumeResultHandler implements it for the Flume authorization result.
	 */
	public interface StringResultCallback {
		void onResult(String stringValue);
	}
}
