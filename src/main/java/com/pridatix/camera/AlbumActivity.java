/*
 * Shows every recorded media path as a plain text row and opens the tapped one in the viewer.
 * onCreate builds the bare ListView once. onResume reloads the paths from the database and sets a
 * new adapter on that same list, and onItemClick indexes the same list, so a row position always
 * matches an entry.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/** Lists the media in MediaDb, newest first; a tap opens it in ViewActivity. */
public class AlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * Refilled in each onResume; it is the very list the adapter shows, so a row position indexes
	 * it directly.
	 */
	List<String> paths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each return, so media deleted in the viewer is gone.
		paths = MediaDb.list(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ViewActivity.class);
		// ViewActivity reads the file to show from this "path" extra.
		intent.putExtra("path", paths.get(position));
		startActivity(intent);
	}
}
