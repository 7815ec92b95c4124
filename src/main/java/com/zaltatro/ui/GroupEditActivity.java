/*
 * Edits one group's name and which controllers belong to it, creating an empty group when the id
 * passed in matches none. The list offers the controllers of the group with id 1, and each toggle
 * adds or removes that controller on the edited group at once. A group created in onResume is
 * flagged by groupCreated. onPause and cancel delete that group unless save cleared the flag, and
 * they turn the groups_enabled preference off when only one group is left. Save requires a name,
 * updates the group through ControllerManager and returns its id with RESULT_OK.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.ui.uiHelpers.BaseActivity;

public class GroupEditActivity extends BaseActivity {
	
	protected EditText groupNameEdit;
	
	protected Button cancelButton;
	protected Button saveButton;
	protected ListView listView;
	
	protected TextView noControllersLabel;
	
	
	protected String viewTitle;
	protected RBGroup group;
	protected ControllerAdapter adapter;
	private long groupId=0;
	/**
	 * True only for a group made by this screen and not yet saved; it decides whether leaving the
	 * screen deletes the group.
	 */
	private boolean groupCreated;
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The group's id is saved so a recreated screen looks up the same group; the title is
		// saved alongside it.
		if(group!=null)		
			outState.putLong("GroupExtra", group.getId());
		
		outState.putString("ViewTitleExtra", viewTitle);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		groupId = savedInstanceState.getLong("GroupExtra");
		viewTitle = savedInstanceState.getString("ViewTitleExtra");
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group_edit);
		
		TextView title = (TextView)findViewById(R.id.toolbarTitle);
		groupNameEdit = (EditText)findViewById(R.id.groupNameText);
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		saveButton = (Button)findViewById(R.id.saveButton);
		
		listView = (ListView)findViewById(R.id.listView);
		
		noControllersLabel = (TextView)findViewById(R.id.noControllersLabel);
		
		// Saved state takes priority over the intent extras.
		if(savedInstanceState!=null){
			groupId = savedInstanceState.getLong("GroupExtra");
			viewTitle = savedInstanceState.getString("ViewTitleExtra");
		}else{
		
			Intent intent =getIntent();			
			groupId = getIntent().getLongExtra("GroupExtra", 0);
			viewTitle = intent.getStringExtra("ViewTitleExtra");
		}		
		adapter = new ControllerAdapter(this, R.layout.group_enable_row);	
		
		// Falls back to the generic edit title when none was supplied.
		if(viewTitle==null)
			viewTitle = getResources().getString(R.string.editGroup);
		
		title.setText(viewTitle);	
		
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		listView.setAdapter(adapter);
		
		// The group is looked up again on every resume, so it reflects ControllerManager rather
		// than an earlier in-memory copy.
		group = ControllerManager.getInstance().getGroup(groupId);
		if(group == null){
			group = ControllerManager.getInstance().createGroup("");
			// Creating a group turns groups_enabled on; it is turned off again only when this
			// group is deleted and one group remains.
			sharedPreferences.edit().putBoolean("groups_enabled", true).apply();
			groupCreated = true;
			
		}
		if(group!=null && !TextUtils.isEmpty(group.getName()))
			groupNameEdit.setText(group.getName());
		
		adapter.reloadControllers();
		
	}
	
	@Override
	protected void onPause() {		
		// Leaving the screen unsaved removes the group it created. For example, if only group 1
		// remains afterwards, groups_enabled goes back to false.
		if(groupCreated){
			ControllerManager.getInstance().deleteGroup(group);
			if(ControllerManager.getInstance().getAllGroups().size()==1)
				sharedPreferences.edit().putBoolean("groups_enabled", false).apply();
			groupCreated = false;
		}
		super.onPause();
	}

	private class ControllerAdapter extends ArrayAdapter{
		protected Context context;
		
		public ControllerAdapter(Context context,int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;			
		}
		
		public void reloadControllers(){
			
			clear();
			
			// Candidates always come from group 1, whatever group is being edited; with no group 1
			// the list stays empty and refreshList is not called.
			RBGroup localGroup = ControllerManager.getInstance().getGroup(1);
			if(localGroup!=null){
				addAll(localGroup.getControllers());
				
				refreshList();
			}
		}
		
		/**
		 * The toggle's tag carries its controller. Checking adds the controller only if it is
		 * absent, so the group never holds it twice, and unchecking removes it. These edits apply
		 * to the group object immediately, and cancelEdit does not revert them.
		 */
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RBController controller = (RBController)buttonView.getTag();
				if(isChecked){
					if(!group.containsController(controller.getId()))
						group.getControllers().add(controller);
				}else{
					group.removeController(controller);
				}
				
			}
		};		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				RowHolder holder = null;
				final RBController controller = (RBController) getItem(position);
			
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.group_enable_row, parent, false);
					holder = new RowHolder();
					holder.nameText = (TextView)row.findViewById(R.id.nameText);
					holder.statusToggle = (ToggleButton)row.findViewById(R.id.statusToggle);

					holder.statusToggle.setOnCheckedChangeListener(checkListener);
					row.setTag(holder);

				} else {
					holder = (RowHolder) row.getTag();
				}

				if(controller!=null){
					// Tags are set before setChecked, so any listener call triggered here acts on
					// this row's controller; the checked state mirrors current membership.
					holder.statusToggle.setTag(controller);;
					holder.nameText.setTag(controller);;
					
					holder.nameText.setText(controller.getName());
					
					holder.statusToggle.setChecked(group.containsController(controller.getId()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				ZaltaTro.sendAnalyticsException("GroupEditActivity", "saveButtonClick", e);
			}
			return row;
		}
		
		public class RowHolder{
			TextView nameText;
			ToggleButton statusToggle;			
		}

	}

	
	public void saveButtonClick(View view){
		
		try {
			InputValidator.clearErrors();
			if (InputValidator.validateRequiredField(groupNameEdit)) {
		
				// Both buttons are disabled before saving so a second tap cannot save or cancel
				// again.
				cancelButton.setEnabled(false);
				saveButton.setEnabled(false);
				cancelButton.setTextColor(Color.LTGRAY);
				saveButton.setTextColor(Color.LTGRAY);
				
				group.setName(groupNameEdit.getText().toString());
				ControllerManager.getInstance().updateGroup(group);
				
				Intent i = new Intent();
				i.putExtra("GroupExtra", group.getId());		
				setResult(Activity.RESULT_OK, i);
				// Clearing the flag before finish keeps onPause from deleting the group that was
				// just saved.
				groupCreated = false;
				finish();		
				
			}else{
				onValidationError();
			}
			
		} catch (Exception e) {			
			ZaltaTro.sendAnalyticsException("GroupEditActivity", "saveButtonClick", e);
		}
	}
	
	public void cancelButtonClick(View view){
		cancelEdit();
	}
	
	private void cancelEdit(){		
		try {
			cancelButton.setEnabled(false);
			saveButton.setEnabled(false);
			cancelButton.setTextColor(Color.LTGRAY);
			saveButton.setTextColor(Color.LTGRAY);
			
			setResult(Activity.RESULT_CANCELED);
			
			// Only a group this screen created is deleted; an existing group is left as is, and
			// the screen finishes with RESULT_CANCELED either way.
			if(groupCreated){
				ControllerManager.getInstance().deleteGroup(group);
				if(ControllerManager.getInstance().getAllGroups().size()==1)
					sharedPreferences.edit().putBoolean("groups_enabled", false).apply();
				groupCreated = false;
				finish();
			}
			else
				finish();
		} catch (Exception e) {
			ZaltaTro.sendAnalyticsException("GroupEditActivity", "cancelButtonClick", e);
		}
	}
	
	private void refreshList(){
		adapter.notifyDataSetChanged();
		
		// An empty candidate list swaps the list view for the no-controllers label.
		if(adapter.getCount()==0){
			noControllersLabel.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}	
	
	@Override
	public void onBackPressed() {
		cancelEdit();
		super.onBackPressed();
	}
	
	@Override
	protected void onCancelling() {
		super.onCancelling();
		
		// Re-enables both buttons when the base activity reports cancelling; their grey text
		// colour is left unchanged.
		saveButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	
	
}
