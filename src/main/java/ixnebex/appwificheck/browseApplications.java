/*
 * Lets the user pick more apps to mark as needing Wi-Fi. As a subclass, super.onCreate first runs
 * MainActivity's setup, which fills packageManager, installedAppsList and wifiArrayList, and then
 * this screen's layout replaces the main one. A worker thread builds the candidate labels and
 * icons and posts the adapter to the UI thread. Taps record checked labels in checkedItems, the
 * search box filters the adapter, and the finish button appends the checked labels to
 * wifiArrayList, saves them and closes, after which MainActivity's onResume shows them.
 */
package ixnebex.appwificheck;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class browseApplications extends MainActivity{
    /**
     * Full, unfiltered labels and icons at matching indexes; each filter call starts from these,
     * while the adapter holds clones.
     */
    ArrayList<String> addAppsList;
    ArrayList<Drawable> addIconsList;
    ListView listView;
    ImageButton finishBtn;
    Filter filter;
    CustomListAdapter addAdapter;
    /**
     * Labels the user checked, stored by label rather than position so they survive filtering,
     * which renumbers the rows.
     */
    ArrayList<String> checkedItems;
    /**
     * Shadows MainActivity's private field. Since these accessors override MainActivity's, the
     * setCurrentActivity(this) call made in super.onCreate sets this field rather than the
     * parent's.
     */
    private Activity mCurrentActivity = new Activity();
    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }
    private ProgressBar spinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_browse_applications);
        spinner = (ProgressBar)findViewById(R.id.progressBar);
        EditText editsearch = (EditText) findViewById(R.id.editText);
        listView = (ListView) findViewById(R.id.listView2);
        listView.setTextFilterEnabled(false);
        finishBtn = (ImageButton) findViewById(R.id.imageButton);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        setCurrentActivity(this);
        addAppsList = new ArrayList<String>();
        addIconsList = new ArrayList<Drawable>();
        checkedItems = new ArrayList<String>();
        SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
        // Adds each launchable app whose label is neither already added nor in wifiArrayList, so
        // duplicate labels appear once and apps already chosen are left out. The lists are filled
        // before the adapter exists, and the search listener does nothing until then, so it never
        // reads them mid-fill.
        Thread thread = new Thread(new Runnable(){
               public void run(){
                   for (ApplicationInfo appInfo : installedAppsList) {
                       String AppLabel = appInfo.loadLabel(packageManager).toString();
                        if (!addAppsList.contains(AppLabel) && !wifiArrayList.contains(AppLabel)){
                            Drawable AppIcon = packageManager.getApplicationIcon(appInfo);
                            addAppsList.add(AppLabel);
                            addIconsList.add(AppIcon);
                        }
                    }
                runOnUiThread(new Runnable() {
                    public void run(){
                        spinner.setVisibility(View.GONE);
                        // The adapter gets clones so filtering cannot change the full lists that
                        // later searches start from.
                        addAdapter = new CustomListAdapter(getCurrentActivity(), (ArrayList<String>)addAppsList.clone(), (ArrayList<Drawable>) addIconsList.clone());
                        addAdapter.filterList(editsearch.getText().toString(), addAppsList, addIconsList);
                        filter = addAdapter.getFilter();
                        listView.setAdapter(addAdapter);
                    }
                });
               }
        });
        thread.start();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
               listView.setItemChecked(position, listView.getCheckedItemPositions().get(position));
            }
        });
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("wifiOnlyApps");
                // Appends each checked label. When the preference was empty the list starts as
                // [""], and that entry is dropped after the first append. Example: [""] with A and
                // B checked gives ["", A], then [A], then [A, B], saved as "A:B".
                for (String item: checkedItems) {
                    wifiArrayList.add(item);
                    if (wifiArrayList.get(0).equals("")){
                       wifiArrayList.remove(0);
                    }
                }
                editor.putString("wifiOnlyApps",TextUtils.join(":", wifiArrayList));
                editor.apply();
                // MainActivity's onResume runs next and rereads the preference; apply updates the
                // in-memory preferences at once, so it sees the new list.
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
               // In multiple-choice mode the list has already toggled the row when this runs, so
               // isItemChecked gives the new state; a label is added only once and removed when
               // unchecked.
               if (listView.isItemChecked(position)){
                   if (!checkedItems.contains(listView.getItemAtPosition(position).toString())){
                        checkedItems.add(listView.getItemAtPosition(position).toString());
                   }
               }
               else{
                   checkedItems.remove(listView.getItemAtPosition(position).toString());
               }
            }
        });
        editsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Filters against the full lists. The new rows are then re-checked by label, since
                // the old checked positions no longer match. Text typed while the list loads is
                // applied when it has loaded.
                if (addAdapter == null){
                    return;
                }
                addAdapter.filterList(s.toString(),addAppsList,addIconsList);
                listView.setAdapter(addAdapter);
                listView.destroyDrawingCache();
                listView.clearDisappearingChildren();
                listView.forceLayout();
                listView.refreshDrawableState();
                for (int i=0;i<addAdapter.getCount();i++){
                    if (checkedItems.contains(addAdapter.getItem(i))){
                        listView.setItemChecked(i, true);
                    }
                }
            }
        });
        // Client for the App Indexing API, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
    private GoogleApiClient client;
    public void onStart() {
        super.onStart();
        client.connect();
        // Reports that this screen is being viewed; onStop ends the same action before
        // disconnecting.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "browseApplications Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://ixnebex.appwificheck/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "browseApplications Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://ixnebex.appwificheck/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
 }
