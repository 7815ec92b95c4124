/*
 * Holds typed references to the stations screen's views: a RecyclerView of station cards, several
 * button layouts, a tap-to-add area, and the binding of an included toolbar layout. A subclass
 * finds the views and passes them to the protected constructor, which stores each once in a final
 * field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Declares no static inflate method. An instance must come another way, such as constructing
 * StationsFragmentBindingImpl over an inflated view.
 */
public abstract class StationsFragmentBinding extends ViewDataBinding {
  
  @NonNull
  public final LinearLayout addProgramButton;
  
  @NonNull
  public final LinearLayout addStationButton;
  
  @NonNull
  public final LinearLayout buttonLayout;
  
  @NonNull
  public final LinearLayout calendarButton;
  
  @NonNull
  public final ImageView imageStationButton;
  
  @NonNull
  public final LinearLayout remoteButton;
  
  @NonNull
  public final LinearLayout settingsButton;
  
  /**
   * The only list view here. Its adapter and layout manager are not set in this code.
   */
  @NonNull
  public final RecyclerView stationCards;
  
  @NonNull
  public final LinearLayout statsButtonLayout;
  
  @NonNull
  public final LinearLayout tapAddLayout;
  
  @NonNull
  public final TextView textViewTapAddZone;
  
  /**
   * Holds the nested binding of the included toolbar layout, not a view. Its widgets are reached
   * through that binding's own fields.
   */
  @NonNull
  public final EditToolbarBinding topToolbarText;
  
  /**
   * Arguments are stored as given. Most share the LinearLayout type, so a swapped order still
   * compiles but mixes up the buttons.
   */
  protected StationsFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout addProgramButton, LinearLayout addStationButton, LinearLayout buttonLayout,
      LinearLayout calendarButton, ImageView imageStationButton, LinearLayout remoteButton,
      LinearLayout settingsButton, RecyclerView stationCards, LinearLayout statsButtonLayout,
      LinearLayout tapAddLayout, TextView textViewTapAddZone, EditToolbarBinding topToolbarText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addProgramButton = addProgramButton;
    this.addStationButton = addStationButton;
    this.buttonLayout = buttonLayout;
    this.calendarButton = calendarButton;
    this.imageStationButton = imageStationButton;
    this.remoteButton = remoteButton;
    this.settingsButton = settingsButton;
    this.stationCards = stationCards;
    this.statsButtonLayout = statsButtonLayout;
    this.tapAddLayout = tapAddLayout;
    this.textViewTapAddZone = textViewTapAddZone;
    this.topToolbarText = topToolbarText;
  }
}
