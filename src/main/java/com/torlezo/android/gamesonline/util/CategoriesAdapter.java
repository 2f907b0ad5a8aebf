/*
 * Binds a list of Category objects to list rows showing each category's getCatName() text. A row
 * is inflated from R.layout.listview_item_row only when no recycled view is offered. Its catname
 * TextView is kept in a CatHolder stored as the row's tag, so a reused row gets the holder back
 * without searching its views again.
 */
package com.torlezo.android.gamesonline.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlezo.android.gamesonline.R;

import java.util.List;

public class CategoriesAdapter extends ArrayAdapter<Category>{

	List<Category> data = null;
	int layoutResourceId;
	Context context;
	private ProgressDialog progDailog;

	public CategoriesAdapter(Context context, int layoutResourceId,
			List<Category> cat_data) {
		super(context, layoutResourceId, cat_data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = cat_data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		CatHolder holder = null;

		// A null convertView means no recycled row exists. A new row is built and tagged here, and
		// the else branch reads that same tag back.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listview_item_row, parent, false);

			holder = new CatHolder();

			holder.txtCatName = row.findViewById(R.id.catname);

			row.setTag(holder);

		} else {
			holder = (CatHolder) row.getTag();

		}

		Category myCat = data.get(position);
		holder.txtCatName.setText(myCat.getCatName());


		return row;
	}

	static class CatHolder {
		TextView txtCatName;
	}

}
