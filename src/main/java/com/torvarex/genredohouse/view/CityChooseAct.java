/*
 * Shows city_arr from LocalHelper's option data in a plain list. Tapping a row sets RESULT_OK with
 * that entry as "city" and finishes. The back view finishes without setting a result, so the
 * caller receives RESULT_CANCELED.
 */
package com.torvarex.genredohouse.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.LocalHelper;

/**
 * Lists the option list's cities; a tap returns the city in the result extra "city" and finishes.
 * Back finishes with no result data.
 */
public class CityChooseAct extends Activity {

	/**
	 * The array is kept in a field so the click listener maps the tapped position back to the same
	 * array the adapter shows.
	 */
	private String[] cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choose);

		cities = LocalHelper.share().enumData.getData().city_arr;
		ListView list = (ListView) findViewById(R.id.city_choose_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("city", cities[position]);
				setResult(RESULT_OK, data);
				finish();
				// This is called right after finish so the slide-out animation replaces the
				// default transition.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.city_choose_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
