package com.evrerex.applock;

import android.support.v7.app.ActionBarActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An ActionBarActivity holding a ListView (android.R.id.list in its layout), as ListActivity does.
 */
public class ActionBarListActivity extends ActionBarActivity {

    protected ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
