/*
 * Fills list rows with Game entries, each showing the game name and an image fetched from the
 * game's image URL on a new thread started per getView call. The row's ImageView is tagged with
 * the URL object it was asked to show. The decoded bitmap is posted to the main looper and applied
 * only if that tag still matches, so a recycled row never shows its previous game's image.
 */
package com.torlezo.android.gamesonline.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlezo.android.gamesonline.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class GamesAdapter extends ArrayAdapter<Game>{

	List<Game> data = null;
	int layoutResourceId;
	Context context;
	private URL url;

	public GamesAdapter(Context context, int layoutResourceId, List<Game> game_data) {
		super(context, layoutResourceId, game_data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = game_data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		GameHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.game_listview_item_row, parent,
					false);

			holder = new GameHolder();

			holder.txtGameName = row.findViewById(R.id.gamename);
			holder.imgGameImage = row.findViewById(R.id.gameiv);

		} else {
			// The holder is attached as the row's tag only after the image work below, and
			// recycled rows read it back here.
			holder = (GameHolder) row.getTag();
		}

		final Game myGame = data.get(position);
		holder.txtGameName.setText(myGame.getGameName());
		// A malformed URL leaves url null, so the worker skips the download and the image view stays
		// cleared.
		try {
			url = new URL(myGame.getGameImageURL());
		} catch (MalformedURLException e) {
			url = null;
			e.printStackTrace();
		}

		// Download the image off the UI thread; the row shows it once it arrives, unless the row has
		// been reused for another game by then
		final URL imageUrl = url;
		final ImageView image = holder.imgGameImage;
		image.setTag(imageUrl);
		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				if (imageUrl != null) {
					try (InputStream stream = imageUrl.openConnection().getInputStream()) {
						bitmap = BitmapFactory.decodeStream(stream);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final Bitmap downloaded = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// This is a reference comparison, and every getView call makes a new URL
						// object, so rebinding the view replaces the tag even for the same
						// address. A null URL matches a null tag, which applies a null bitmap.
						if (image.getTag() == imageUrl) {
							image.setImageBitmap(downloaded);
						}
					}
				});
			}
		});
		downloadThread.start();
		// The worker's result can only arrive through the main-thread queue after getView returns,
		// so clearing here cannot erase it.
		holder.imgGameImage.setImageBitmap(null);
		row.setTag(holder);
		row.buildDrawingCache();
		return row;
	}

	static class GameHolder {
		TextView txtGameName;
		ImageView imgGameImage;
	}
}
