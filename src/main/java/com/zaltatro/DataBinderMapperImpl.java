/*
 * Maps layout identifiers to the binding classes that wrap inflated views, and maps tag strings
 * and small integer ids back to their keys. A caller's layoutId goes through
 * INTERNAL_LAYOUT_ID_LOOKUP to a local number from 1 to 54. getDataBinder then picks one of two
 * factory methods by that number, and the factory checks the root view's tag string before it
 * constructs the binding. getLayoutId runs the reverse path, from a tag string through
 * InnerLayoutIdLookup, and convertBrIdToString reads InnerBrLookup. All tables are static, filled
 * once in static initializers and only read afterwards, so every instance shares them.
 */
package com.zaltatro;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.binding.ActivityControllerSettingsWifiBindingImpl;
import app.ui.binding.ActivityControllerSetupBindingImpl;
import app.ui.binding.BleRowsBinding;
import app.ui.binding.ContentMainBinding;
import app.ui.binding.ControllerCardBindingImpl;
import app.ui.binding.ControllerEditStatusCardBindingImpl;
import app.ui.binding.ControllerInfoCardBindingImpl;
import app.ui.binding.ControllerReportCardBindingImpl;
import app.ui.binding.ControllerSetupNameBindingImpl;
import app.ui.binding.ControllerSetupWifiBindingImpl;
import app.ui.binding.DurationPickerBindingImpl;
import app.ui.binding.EditToolbarImplBinding;
import app.ui.binding.EulaBindingImpl;
import app.ui.binding.FlowSensorsBindingImpl;
import app.ui.binding.ForecastBindingImpl;
import app.ui.binding.GaugeStatusBinding;
import app.ui.binding.GroupCardBindingImpl;
import app.ui.binding.CardViewGroupBindingImpl;
import app.ui.binding.GroupListBindingImpl;
import app.ui.binding.GroupShowBindingImpl;
import app.ui.binding.HomeBinding;
import app.ui.binding.HomeScreenBindingImpl;
import app.ui.binding.IntroLabelBindingImpl;
import app.ui.binding.LedSetupBinding;
import app.ui.binding.LinearRootBindingImpl;
import app.ui.binding.PasswordFormBinding;
import app.ui.binding.ProgramCardBinding;
import app.ui.binding.ScheduleTemplateItemBindingImpl;
import app.ui.binding.ProgressStepsBinding;
import app.ui.binding.RecyclerBindingImpl;
import app.ui.binding.ScheduleEditBinding;
import app.ui.binding.ScheduleManualWateringImplBinding;
import app.ui.binding.ScheduleTemplateBindingImpl;
import app.ui.binding.ScheduleTemplateCongratsBinding;
import app.ui.binding.ScheduleTemplateNameBinding;
import app.ui.binding.ScheduleTemplateSelectBindingImpl;
import app.ui.binding.SeasonalGraphBindingImpl;
import app.ui.binding.SelectAccessoryBindingImpl;
import app.ui.binding.SelectProgramBindingImpl;
import app.ui.binding.SetupEmailBinding;
import app.ui.binding.SetupHotspotBindingImpl;
import app.ui.binding.SetupIntro2BindingImpl;
import app.ui.binding.SetupIntro4BindingImpl;
import app.ui.binding.SetupReadyBinding;
import app.ui.binding.SetupWifiBindingImpl;
import app.ui.binding.SetupWifiFailedBindingImpl;
import app.ui.binding.SetupWifiTryAgainWithImageBinding;
import app.ui.binding.SetupZipBindingImpl;
import app.ui.binding.SnoozeBinding;
import app.ui.binding.StationsFragmentBindingImpl;
import app.ui.binding.TemplateItemBindingImpl;
import app.ui.binding.ToolbarBindingImpl;
import app.ui.binding.WeatherCardBindingImpl;
import app.ui.binding.ZoneRateBindingImpl;

/**
 * Each layout handled here needs four matching pieces: a LAYOUT_ constant, an entry in
 * INTERNAL_LAYOUT_ID_LOOKUP, a case in the factory method whose block holds its number, and a tag
 * entry in InnerLayoutIdLookup. Leaving one out does not fail loudly. Instead that layout resolves
 * to null in getDataBinder or to 0 in getLayoutId.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout numbers run from 1 up to 54 with no gaps. 0 is never a valid local number,
   * because SparseIntArray.get yields 0 for an absent key and getDataBinder reads anything not
   * above 0 as an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYCONTROLLEREDIT = 1;

  private static final int LAYOUT_ACTIVITYCONTROLLERHOMEPAGEDELAYWATERING = 2;

  private static final int LAYOUT_ACTIVITYCONTROLLERSETTINGSWIFI = 3;

  private static final int LAYOUT_ACTIVITYCONTROLLERSETUP = 4;

  private static final int LAYOUT_ACTIVITYGROUPSHOW = 5;

  private static final int LAYOUT_ACTIVITYHOMEPAGECONTROLLEREDIT = 6;

  private static final int LAYOUT_ACTIVITYHOMEPAGEFLOWSENSORS = 7;

  private static final int LAYOUT_ACTIVITYMAIN = 8;

  private static final int LAYOUT_ACTIVITYSCHEDULEMANUALWATERING = 9;

  private static final int LAYOUT_ACTIVITYSCHEDULETEMPLATE = 10;

  private static final int LAYOUT_ACTIVITYSELECTACCESSORY = 11;

  private static final int LAYOUT_ADDPROGRAMBOTTOMSHEET = 12;

  private static final int LAYOUT_CONTROLLERCARDVIEWITEM = 13;

  private static final int LAYOUT_CONTROLLEREDITINFOCARD = 14;

  private static final int LAYOUT_CONTROLLEREDITPROGRAMCARD = 15;

  private static final int LAYOUT_CONTROLLEREDITREPORTINGCARD = 16;

  private static final int LAYOUT_CONTROLLEREDITSTATUSCARD = 17;

  private static final int LAYOUT_CONTROLLEREDITTABCARD = 18;

  /**
   * The constant order is alphabetical by layout name, not by screen or flow. A new layout can
   * take the next free number, 55, without renumbering the rest, as long as its case is added to
   * the right factory method.
   */
  private static final int LAYOUT_CONTROLLERNAMESETUPHEADER = 19;

  private static final int LAYOUT_CONTROLLERSETUPBLE = 20;

  private static final int LAYOUT_CONTROLLERSETUPCOMPLETE2 = 21;

  private static final int LAYOUT_CONTROLLERSETUPEMAIL = 22;

  private static final int LAYOUT_CONTROLLERSETUPHOTSPOT = 23;

  private static final int LAYOUT_CONTROLLERSETUPINTRO1 = 24;

  private static final int LAYOUT_CONTROLLERSETUPINTRO2 = 25;

  private static final int LAYOUT_CONTROLLERSETUPINTRO3 = 26;

  private static final int LAYOUT_CONTROLLERSETUPINTRO4 = 27;

  private static final int LAYOUT_CONTROLLERSETUPLEDSTATUS = 28;

  private static final int LAYOUT_CONTROLLERSETUPNAME = 29;

  private static final int LAYOUT_CONTROLLERSETUPPASSWORD = 30;

  private static final int LAYOUT_CONTROLLERSETUPWIFI = 31;

  private static final int LAYOUT_CONTROLLERSETUPWIFIERROR = 32;

  private static final int LAYOUT_CONTROLLERSETUPWIFIFAILED = 33;

  private static final int LAYOUT_CONTROLLERSETUPWIFITRYAGAIN = 34;

  private static final int LAYOUT_CONTROLLERSETUPWIFIYESNO = 35;

  private static final int LAYOUT_CONTROLLERSETUPZIP = 36;

  private static final int LAYOUT_CYCLESOAKITEM = 37;

  private static final int LAYOUT_EULALAYOUT = 38;

  private static final int LAYOUT_FORECASTLAYOUT = 39;

  private static final int LAYOUT_FRAGMENTADDPROGRAM = 40;

  private static final int LAYOUT_FRAGMENTBOTTOMSHEETLOADTEMPLATE = 41;

  private static final int LAYOUT_FRAGMENTDURATIONPICKER = 42;

  private static final int LAYOUT_FRAGMENTFLOWGAUGE2 = 43;

  private static final int LAYOUT_FRAGMENTLXGROUPLIST = 44;

  private static final int LAYOUT_FRAGMENTLXGROUPLISTITEM = 45;

  private static final int LAYOUT_FRAGMENTLXGROUPLISTSELECT = 46;

  private static final int LAYOUT_FRAGMENTSCHEDULETEMPLATE = 47;

  private static final int LAYOUT_FRAGMENTSCHEDULETEMPLATEITEM = 48;

  private static final int LAYOUT_FRAGMENTSCHEDULETEMPLATESELECT = 49;

  /**
   * 50 is the last number routed to createBindingForIdsBelow51, since (50 - 1) / 50 = 0.
   */
  private static final int LAYOUT_GROUPCARDVIEW = 50;

  /**
   * (51 - 1) / 50 = 1, so this number and the three after it are handled by
   * createBindingForIds51To54 rather than the first factory.
   */
  private static final int LAYOUT_SEASONALADJUSTGRAPH = 51;

  private static final int LAYOUT_SELECTTEMPLATEITEM = 52;

  private static final int LAYOUT_TOPTOOLBARICONS = 53;

  /**
   * 54 is the highest local number and matches the initial capacity of both 54-sized tables. A
   * number of 101 or more would give (101 - 1) / 50 = 2, for which getDataBinder has no case, so
   * it would return null.
   */
  private static final int LAYOUT_TOPTOOLBARTEXT = 54;

  /**
   * Keys are the layoutId values callers pass to getDataBinder, and values are the local numbers 1
   * to 54. Capacity 54 holds every entry without the arrays having to grow.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(54);

  static {
    // This block runs once during class initialization, before any instance exists or any method
    // here can run. The table is private and nothing writes to it after this block.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_controller_edit, LAYOUT_ACTIVITYCONTROLLEREDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_controller_homepage_delay_watering, LAYOUT_ACTIVITYCONTROLLERHOMEPAGEDELAYWATERING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_controller_settings_wifi, LAYOUT_ACTIVITYCONTROLLERSETTINGSWIFI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_controller_setup, LAYOUT_ACTIVITYCONTROLLERSETUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_group_show, LAYOUT_ACTIVITYGROUPSHOW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_homepage_controller_edit, LAYOUT_ACTIVITYHOMEPAGECONTROLLEREDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_homepage_flow_sensors, LAYOUT_ACTIVITYHOMEPAGEFLOWSENSORS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedule_manual_watering, LAYOUT_ACTIVITYSCHEDULEMANUALWATERING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedule_template, LAYOUT_ACTIVITYSCHEDULETEMPLATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_select_accessory, LAYOUT_ACTIVITYSELECTACCESSORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.add_program_bottom_sheet, LAYOUT_ADDPROGRAMBOTTOMSHEET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_cardview_item, LAYOUT_CONTROLLERCARDVIEWITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_edit_info_card, LAYOUT_CONTROLLEREDITINFOCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_edit_program_card, LAYOUT_CONTROLLEREDITPROGRAMCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_edit_reporting_card, LAYOUT_CONTROLLEREDITREPORTINGCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_edit_status_card, LAYOUT_CONTROLLEREDITSTATUSCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_edit_tab_card, LAYOUT_CONTROLLEREDITTABCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_name_setup_header, LAYOUT_CONTROLLERNAMESETUPHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_ble, LAYOUT_CONTROLLERSETUPBLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_complete2, LAYOUT_CONTROLLERSETUPCOMPLETE2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_email, LAYOUT_CONTROLLERSETUPEMAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_hotspot, LAYOUT_CONTROLLERSETUPHOTSPOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_intro1, LAYOUT_CONTROLLERSETUPINTRO1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_intro2, LAYOUT_CONTROLLERSETUPINTRO2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_intro3, LAYOUT_CONTROLLERSETUPINTRO3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_intro4, LAYOUT_CONTROLLERSETUPINTRO4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_led_status, LAYOUT_CONTROLLERSETUPLEDSTATUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_name, LAYOUT_CONTROLLERSETUPNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_password, LAYOUT_CONTROLLERSETUPPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_wifi, LAYOUT_CONTROLLERSETUPWIFI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_wifi_error, LAYOUT_CONTROLLERSETUPWIFIERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_wifi_failed, LAYOUT_CONTROLLERSETUPWIFIFAILED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_wifi_tryagain, LAYOUT_CONTROLLERSETUPWIFITRYAGAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_wifi_yesno, LAYOUT_CONTROLLERSETUPWIFIYESNO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.controller_setup_zip, LAYOUT_CONTROLLERSETUPZIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cycle_soak_item, LAYOUT_CYCLESOAKITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.eula_layout, LAYOUT_EULALAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.forecast_layout, LAYOUT_FORECASTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_add_program, LAYOUT_FRAGMENTADDPROGRAM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_bottom_sheet_load_template, LAYOUT_FRAGMENTBOTTOMSHEETLOADTEMPLATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_duration_picker, LAYOUT_FRAGMENTDURATIONPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_flow_gauge_2, LAYOUT_FRAGMENTFLOWGAUGE2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_lx_group_list, LAYOUT_FRAGMENTLXGROUPLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_lx_group_list_item, LAYOUT_FRAGMENTLXGROUPLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_lx_group_list_select, LAYOUT_FRAGMENTLXGROUPLISTSELECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_schedule_template, LAYOUT_FRAGMENTSCHEDULETEMPLATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_schedule_template_item, LAYOUT_FRAGMENTSCHEDULETEMPLATEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_schedule_template_select, LAYOUT_FRAGMENTSCHEDULETEMPLATESELECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.group_cardview, LAYOUT_GROUPCARDVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.seasonal_adjust_graph, LAYOUT_SEASONALADJUSTGRAPH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.select_template_item, LAYOUT_SELECTTEMPLATEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.top_toolbar_icons, LAYOUT_TOPTOOLBARICONS);
    // There are fifty-four puts for fifty-four constants. A layout left out here is never built,
    // because its layoutId reads back as 0 and getDataBinder returns null for it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.top_toolbar_text, LAYOUT_TOPTOOLBARTEXT);
  }

  /**
   * Builds a new list with capacity 1 on every call, holding only a fresh androidx base-adapters
   * mapper. The fully qualified name is required because that class has the same simple name as
   * this one.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Resolves a layout with a single root view. An unknown layoutId yields 0 from the lookup, and
   * the method returns null without touching the view. For a known layout the local number is
   * split into blocks of 50: 13 gives (13 - 1) / 50 = 0 and goes to createBindingForIdsBelow51,
   * while 53 gives 52 / 50 = 1 and goes to createBindingForIds51To54. The chosen factory returns a
   * new binding, throws on a wrong tag, or returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 when layoutId is not a key, so any layout missing from the
    // table arrives here as 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The known-layout test comes before the tag check, so views of unknown layouts return null
    // even when they carry no tag at all.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A null tag is reported as a RuntimeException here. A tag that is present but names a
      // different layout is rejected later by the factory with IllegalArgumentException, so the
      // two failures can be told apart.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Layout ids are handled in blocks of 50 per factory method
      switch((localizedLayoutId - 1) / 50) {
        case 0: {
          // The already-read tag is passed down, so the factory matches the same object that was
          // just checked for null instead of calling getTag again.
          return createBindingForIdsBelow51(bindingComponent, view, localizedLayoutId, tag);
        }
        case 1: {
          return createBindingForIds51To54(bindingComponent, view, localizedLayoutId, tag);
        }
      }
    }
    // Reached for an unknown layoutId, and for a local number whose block has no case, which means
    // 101 or above.
    return null;
  }

  /**
   * Handles the multi-root form, where only the first view's tag is inspected. A known layout
   * whose first view has no tag throws RuntimeException. None of the 54 layouts is constructed in
   * this method, so every call that does not throw returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // This test runs before views[0] is read, so a null or empty array returns null instead of
    // raising NullPointerException or ArrayIndexOutOfBoundsException.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is examined, and tags on any further root views are not checked.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Builds the binding for local numbers 1 through 50. Each case accepts only the exact tag string
   * for its own layout and constructs the class written in that case. Any other tag throws
   * IllegalArgumentException quoting what was received. Which class a layout gets is fixed by its
   * case alone and cannot be inferred from the class name, so read the case before changing a
   * pairing.
   */
  private final ViewDataBinding createBindingForIdsBelow51(DataBindingComponent bindingComponent,
      View view, int localizedLayoutId, Object tag) {
    // The only caller is getDataBinder, after its greater-than-zero check and block split, so
    // localizedLayoutId here always lies in 1 to 50.
    switch(localizedLayoutId) {
      // Case labels are the LAYOUT_ constants themselves, so renumbering a constant moves its case
      // with it. A number moved above 50 must also move its case to createBindingForIds51To54.
      case  LAYOUT_ACTIVITYCONTROLLEREDIT: {
        // The string literal is the receiver of equals, so a tag of another type simply fails the
        // match rather than causing a ClassCastException. The tag is already known to be non-null
        // at this point.
        if ("layout/activity_controller_edit_0".equals(tag)) {
          return new StationsFragmentBindingImpl(bindingComponent, view);
        }
        // The message includes the received tag's string form, which shows which layout the view
        // actually came from.
        throw new IllegalArgumentException("The tag for activity_controller_edit is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCONTROLLERHOMEPAGEDELAYWATERING: {
        if ("layout/activity_controller_homepage_delay_watering_0".equals(tag)) {
          return new SnoozeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_controller_homepage_delay_watering is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCONTROLLERSETTINGSWIFI: {
        if ("layout/activity_controller_settings_wifi_0".equals(tag)) {
          return new ActivityControllerSettingsWifiBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_controller_settings_wifi is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCONTROLLERSETUP: {
        if ("layout/activity_controller_setup_0".equals(tag)) {
          return new ActivityControllerSetupBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_controller_setup is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYGROUPSHOW: {
        if ("layout/activity_group_show_0".equals(tag)) {
          return new GroupShowBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_group_show is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYHOMEPAGECONTROLLEREDIT: {
        if ("layout/activity_homepage_controller_edit_0".equals(tag)) {
          return new HomeScreenBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_homepage_controller_edit is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYHOMEPAGEFLOWSENSORS: {
        if ("layout/activity_homepage_flow_sensors_0".equals(tag)) {
          return new FlowSensorsBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_homepage_flow_sensors is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYMAIN: {
        // Every accepted tag string here must equal the key used for the same layout in
        // InnerLayoutIdLookup, because getLayoutId resolves exactly those strings.
        if ("layout/activity_main_0".equals(tag)) {
          return new ContentMainBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSCHEDULEMANUALWATERING: {
        if ("layout/activity_schedule_manual_watering_0".equals(tag)) {
          return new ScheduleManualWateringImplBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_schedule_manual_watering is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSCHEDULETEMPLATE: {
        if ("layout/activity_schedule_template_0".equals(tag)) {
          return new ScheduleTemplateBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_schedule_template is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSELECTACCESSORY: {
        if ("layout/activity_select_accessory_0".equals(tag)) {
          return new SelectAccessoryBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_select_accessory is invalid. Received: " + tag);
      }
      case  LAYOUT_ADDPROGRAMBOTTOMSHEET: {
        if ("layout/add_program_bottom_sheet_0".equals(tag)) {
          return new SelectProgramBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for add_program_bottom_sheet is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERCARDVIEWITEM: {
        if ("layout/controller_cardview_item_0".equals(tag)) {
          return new ControllerCardBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_cardview_item is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLEREDITINFOCARD: {
        if ("layout/controller_edit_info_card_0".equals(tag)) {
          return new ControllerInfoCardBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_edit_info_card is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLEREDITPROGRAMCARD: {
        if ("layout/controller_edit_program_card_0".equals(tag)) {
          return new ProgramCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_edit_program_card is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLEREDITREPORTINGCARD: {
        if ("layout/controller_edit_reporting_card_0".equals(tag)) {
          return new ControllerReportCardBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_edit_reporting_card is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLEREDITSTATUSCARD: {
        if ("layout/controller_edit_status_card_0".equals(tag)) {
          return new ControllerEditStatusCardBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_edit_status_card is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLEREDITTABCARD: {
        if ("layout/controller_edit_tab_card_0".equals(tag)) {
          return new HomeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_edit_tab_card is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERNAMESETUPHEADER: {
        if ("layout/controller_name_setup_header_0".equals(tag)) {
          // ForecastBindingImpl is paired with controller_name_setup_header. forecast_layout,
          // local number 39, uses WeatherCardBindingImpl instead, so the two classes are not
          // interchangeable.
          return new ForecastBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_name_setup_header is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPBLE: {
        if ("layout/controller_setup_ble_0".equals(tag)) {
          return new BleRowsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_ble is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPCOMPLETE2: {
        if ("layout/controller_setup_complete2_0".equals(tag)) {
          return new ScheduleTemplateCongratsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_complete2 is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPEMAIL: {
        if ("layout/controller_setup_email_0".equals(tag)) {
          return new SetupEmailBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_email is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPHOTSPOT: {
        if ("layout/controller_setup_hotspot_0".equals(tag)) {
          return new SetupHotspotBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_hotspot is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPINTRO1: {
        if ("layout/controller_setup_intro1_0".equals(tag)) {
          return new IntroLabelBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_intro1 is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPINTRO2: {
        if ("layout/controller_setup_intro2_0".equals(tag)) {
          return new SetupIntro2BindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_intro2 is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPINTRO3: {
        if ("layout/controller_setup_intro3_0".equals(tag)) {
          return new LinearRootBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_intro3 is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPINTRO4: {
        if ("layout/controller_setup_intro4_0".equals(tag)) {
          return new SetupIntro4BindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_intro4 is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPLEDSTATUS: {
        if ("layout/controller_setup_led_status_0".equals(tag)) {
          return new LedSetupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_led_status is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPNAME: {
        if ("layout/controller_setup_name_0".equals(tag)) {
          return new ControllerSetupNameBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_name is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPPASSWORD: {
        if ("layout/controller_setup_password_0".equals(tag)) {
          return new PasswordFormBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_password is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPWIFI: {
        if ("layout/controller_setup_wifi_0".equals(tag)) {
          return new ControllerSetupWifiBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_wifi is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPWIFIERROR: {
        if ("layout/controller_setup_wifi_error_0".equals(tag)) {
          // controller_setup_wifi_error builds SetupWifiBindingImpl, while controller_setup_wifi,
          // local number 31, builds ControllerSetupWifiBindingImpl. These are separate classes
          // bound to separate layouts.
          return new SetupWifiBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_wifi_error is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPWIFIFAILED: {
        if ("layout/controller_setup_wifi_failed_0".equals(tag)) {
          return new SetupWifiFailedBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_wifi_failed is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPWIFITRYAGAIN: {
        if ("layout/controller_setup_wifi_tryagain_0".equals(tag)) {
          return new SetupWifiTryAgainWithImageBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_wifi_tryagain is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPWIFIYESNO: {
        if ("layout/controller_setup_wifi_yesno_0".equals(tag)) {
          return new SetupReadyBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_wifi_yesno is invalid. Received: " + tag);
      }
      case  LAYOUT_CONTROLLERSETUPZIP: {
        if ("layout/controller_setup_zip_0".equals(tag)) {
          return new SetupZipBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for controller_setup_zip is invalid. Received: " + tag);
      }
      case  LAYOUT_CYCLESOAKITEM: {
        if ("layout/cycle_soak_item_0".equals(tag)) {
          // cycle_soak_item builds ZoneRateBindingImpl. The pairing comes from this case only, so
          // a search by layout name will not find the class.
          return new ZoneRateBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for cycle_soak_item is invalid. Received: " + tag);
      }
      case  LAYOUT_EULALAYOUT: {
        if ("layout/eula_layout_0".equals(tag)) {
          return new EulaBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for eula_layout is invalid. Received: " + tag);
      }
      case  LAYOUT_FORECASTLAYOUT: {
        if ("layout/forecast_layout_0".equals(tag)) {
          return new WeatherCardBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for forecast_layout is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTADDPROGRAM: {
        if ("layout/fragment_add_program_0".equals(tag)) {
          return new ScheduleEditBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_add_program is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTBOTTOMSHEETLOADTEMPLATE: {
        if ("layout/fragment_bottom_sheet_load_template_0".equals(tag)) {
          return new ProgressStepsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_bottom_sheet_load_template is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTDURATIONPICKER: {
        if ("layout/fragment_duration_picker_0".equals(tag)) {
          return new DurationPickerBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_duration_picker is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTFLOWGAUGE2: {
        if ("layout/fragment_flow_gauge_2_0".equals(tag)) {
          return new GaugeStatusBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_flow_gauge_2 is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTLXGROUPLIST: {
        if ("layout/fragment_lx_group_list_0".equals(tag)) {
          return new GroupListBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_lx_group_list is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTLXGROUPLISTITEM: {
        if ("layout/fragment_lx_group_list_item_0".equals(tag)) {
          // The fragment_lx_group_list_item layout uses GroupCardBindingImpl, while group_cardview
          // uses CardViewGroupBindingImpl. The two are separate classes, so do not swap them.
          return new GroupCardBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_lx_group_list_item is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTLXGROUPLISTSELECT: {
        if ("layout/fragment_lx_group_list_select_0".equals(tag)) {
          return new RecyclerBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_lx_group_list_select is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTSCHEDULETEMPLATE: {
        if ("layout/fragment_schedule_template_0".equals(tag)) {
          return new ScheduleTemplateNameBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_schedule_template is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTSCHEDULETEMPLATEITEM: {
        if ("layout/fragment_schedule_template_item_0".equals(tag)) {
          // Maps to ScheduleTemplateItemBindingImpl. This is a different class from ProgramCardBinding, which
          // controller_edit_program_card uses.
          return new ScheduleTemplateItemBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_schedule_template_item is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTSCHEDULETEMPLATESELECT: {
        if ("layout/fragment_schedule_template_select_0".equals(tag)) {
          return new ScheduleTemplateSelectBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_schedule_template_select is invalid. Received: " + tag);
      }
      // This is the highest case in this method. Any new local number of 51 or above belongs in
      // createBindingForIds51To54, because getDataBinder never passes such numbers here.
      case  LAYOUT_GROUPCARDVIEW: {
        if ("layout/group_cardview_0".equals(tag)) {
          return new CardViewGroupBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for group_cardview is invalid. Received: " + tag);
      }
    }
    // Reached only if a number from 1 to 50 has no case. With the current 50 cases, every number
    // in that range is covered.
    return null;
  }

  /**
   * Applies the same exact-tag check as the first factory to local numbers 51 to 54. getDataBinder
   * sends every number with (localizedLayoutId - 1) / 50 equal to 1 here, which is 51 through 100.
   * A number from 55 to 100 would therefore arrive here and fall through to null until it is given
   * a case.
   */
  private final ViewDataBinding createBindingForIds51To54(DataBindingComponent bindingComponent,
      View view, int localizedLayoutId, Object tag) {
    switch(localizedLayoutId) {
      case  LAYOUT_SEASONALADJUSTGRAPH: {
        if ("layout/seasonal_adjust_graph_0".equals(tag)) {
          return new SeasonalGraphBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for seasonal_adjust_graph is invalid. Received: " + tag);
      }
      case  LAYOUT_SELECTTEMPLATEITEM: {
        if ("layout/select_template_item_0".equals(tag)) {
          return new TemplateItemBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for select_template_item is invalid. Received: " + tag);
      }
      case  LAYOUT_TOPTOOLBARICONS: {
        if ("layout/top_toolbar_icons_0".equals(tag)) {
          return new ToolbarBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for top_toolbar_icons is invalid. Received: " + tag);
      }
      // The two toolbar layouts build different classes: top_toolbar_icons builds
      // ToolbarBindingImpl and top_toolbar_text builds EditToolbarImplBinding.
      case  LAYOUT_TOPTOOLBARTEXT: {
        if ("layout/top_toolbar_text_0".equals(tag)) {
          return new EditToolbarImplBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for top_toolbar_text is invalid. Received: " + tag);
      }
    }
    // Reached only for local numbers 55 to 100, none of which exist in the current table.
    return null;
  }

  /**
   * Reverse lookup from a tag string to the layoutId that INTERNAL_LAYOUT_ID_LOOKUP accepts. For
   * example, "layout/eula_layout_0" gives R.layout.eula_layout, which getDataBinder then turns
   * into local number 38. A null or unknown tag gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returning here also avoids initializing InnerLayoutIdLookup for a null tag. A null key would
    // otherwise just miss in the HashMap and give 0 as well.
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup runs its static block, so the 54-entry map is built
    // on the first call here rather than when this class loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null test has to come before unboxing, because returning tmpVal directly for a missing
    // tag would throw NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a small integer id to its name through InnerBrLookup: 0 gives "_all", 1 gives "program",
   * and any other id, including a negative one, gives null, because SparseArray.get returns null
   * for absent keys.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * As a separate nested class, its static block runs on first use from convertBrIdToString rather
   * than when the outer class loads. Capacity 2 equals the number of entries.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Adding a name means adding a new key here. convertBrIdToString returns null for any key
      // missing from this array, and putting an existing key replaces its name.
      sKeys.put(0, "_all");
      // ScheduleTemplateItemBindingImpl notifies its program variable as id 1.
      sKeys.put(1, "program");
    }
  }

  /**
   * The inverse of the tag checks in the two factory methods. Every tag string accepted there
   * appears here as a key, mapped to the same layoutId that INTERNAL_LAYOUT_ID_LOOKUP turns into
   * that case's local number. Renaming a tag in one place but not the other makes getLayoutId and
   * getDataBinder disagree about the same view.
   */
  private static class InnerLayoutIdLookup {
    /**
     * A HashMap is used because the keys are strings. Matching is by exact String equality, so a
     * tag that differs in case or in its _0 suffix misses and yields 0.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(54);

    static {
      // Entries follow the same order as the static block of INTERNAL_LAYOUT_ID_LOOKUP, which lets
      // the two tables be checked side by side. Order has no effect on lookups.
      sKeys.put("layout/activity_controller_edit_0", R.layout.activity_controller_edit);
      sKeys.put("layout/activity_controller_homepage_delay_watering_0", R.layout.activity_controller_homepage_delay_watering);
      sKeys.put("layout/activity_controller_settings_wifi_0", R.layout.activity_controller_settings_wifi);
      sKeys.put("layout/activity_controller_setup_0", R.layout.activity_controller_setup);
      sKeys.put("layout/activity_group_show_0", R.layout.activity_group_show);
      sKeys.put("layout/activity_homepage_controller_edit_0", R.layout.activity_homepage_controller_edit);
      sKeys.put("layout/activity_homepage_flow_sensors_0", R.layout.activity_homepage_flow_sensors);
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/activity_schedule_manual_watering_0", R.layout.activity_schedule_manual_watering);
      sKeys.put("layout/activity_schedule_template_0", R.layout.activity_schedule_template);
      sKeys.put("layout/activity_select_accessory_0", R.layout.activity_select_accessory);
      sKeys.put("layout/add_program_bottom_sheet_0", R.layout.add_program_bottom_sheet);
      sKeys.put("layout/controller_cardview_item_0", R.layout.controller_cardview_item);
      sKeys.put("layout/controller_edit_info_card_0", R.layout.controller_edit_info_card);
      sKeys.put("layout/controller_edit_program_card_0", R.layout.controller_edit_program_card);
      sKeys.put("layout/controller_edit_reporting_card_0", R.layout.controller_edit_reporting_card);
      sKeys.put("layout/controller_edit_status_card_0", R.layout.controller_edit_status_card);
      sKeys.put("layout/controller_edit_tab_card_0", R.layout.controller_edit_tab_card);
      sKeys.put("layout/controller_name_setup_header_0", R.layout.controller_name_setup_header);
      sKeys.put("layout/controller_setup_ble_0", R.layout.controller_setup_ble);
      sKeys.put("layout/controller_setup_complete2_0", R.layout.controller_setup_complete2);
      sKeys.put("layout/controller_setup_email_0", R.layout.controller_setup_email);
      sKeys.put("layout/controller_setup_hotspot_0", R.layout.controller_setup_hotspot);
      sKeys.put("layout/controller_setup_intro1_0", R.layout.controller_setup_intro1);
      sKeys.put("layout/controller_setup_intro2_0", R.layout.controller_setup_intro2);
      sKeys.put("layout/controller_setup_intro3_0", R.layout.controller_setup_intro3);
      sKeys.put("layout/controller_setup_intro4_0", R.layout.controller_setup_intro4);
      sKeys.put("layout/controller_setup_led_status_0", R.layout.controller_setup_led_status);
      sKeys.put("layout/controller_setup_name_0", R.layout.controller_setup_name);
      sKeys.put("layout/controller_setup_password_0", R.layout.controller_setup_password);
      sKeys.put("layout/controller_setup_wifi_0", R.layout.controller_setup_wifi);
      sKeys.put("layout/controller_setup_wifi_error_0", R.layout.controller_setup_wifi_error);
      sKeys.put("layout/controller_setup_wifi_failed_0", R.layout.controller_setup_wifi_failed);
      sKeys.put("layout/controller_setup_wifi_tryagain_0", R.layout.controller_setup_wifi_tryagain);
      sKeys.put("layout/controller_setup_wifi_yesno_0", R.layout.controller_setup_wifi_yesno);
      sKeys.put("layout/controller_setup_zip_0", R.layout.controller_setup_zip);
      sKeys.put("layout/cycle_soak_item_0", R.layout.cycle_soak_item);
      sKeys.put("layout/eula_layout_0", R.layout.eula_layout);
      sKeys.put("layout/forecast_layout_0", R.layout.forecast_layout);
      sKeys.put("layout/fragment_add_program_0", R.layout.fragment_add_program);
      sKeys.put("layout/fragment_bottom_sheet_load_template_0", R.layout.fragment_bottom_sheet_load_template);
      sKeys.put("layout/fragment_duration_picker_0", R.layout.fragment_duration_picker);
      sKeys.put("layout/fragment_flow_gauge_2_0", R.layout.fragment_flow_gauge_2);
      sKeys.put("layout/fragment_lx_group_list_0", R.layout.fragment_lx_group_list);
      sKeys.put("layout/fragment_lx_group_list_item_0", R.layout.fragment_lx_group_list_item);
      sKeys.put("layout/fragment_lx_group_list_select_0", R.layout.fragment_lx_group_list_select);
      sKeys.put("layout/fragment_schedule_template_0", R.layout.fragment_schedule_template);
      sKeys.put("layout/fragment_schedule_template_item_0", R.layout.fragment_schedule_template_item);
      sKeys.put("layout/fragment_schedule_template_select_0", R.layout.fragment_schedule_template_select);
      sKeys.put("layout/group_cardview_0", R.layout.group_cardview);
      // This entry and the three below it are the layouts built by createBindingForIds51To54. The
      // entries above them belong to createBindingForIdsBelow51.
      sKeys.put("layout/seasonal_adjust_graph_0", R.layout.seasonal_adjust_graph);
      sKeys.put("layout/select_template_item_0", R.layout.select_template_item);
      sKeys.put("layout/top_toolbar_icons_0", R.layout.top_toolbar_icons);
      sKeys.put("layout/top_toolbar_text_0", R.layout.top_toolbar_text);
    }
  }
}
