/*
 * Lists the games of one category and opens GameActivity for the tapped game, passing its link.
 * The category name comes from the "CatName" extra and is used both as the screen title and as the
 * query filter. A background thread reads the id, name, image and link columns into Game objects
 * and closes the connection. It then posts to the UI thread, which appends the games to
 * Games_data, reattaches the adapter and dismisses the progress dialog.
 */
package com.torlezo.android.gamesonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torlezo.android.gamesonline.util.DataabaseManger;
import com.torlezo.android.gamesonline.util.Game;
import com.torlezo.android.gamesonline.util.GamesAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CategoryGamesActivity extends Activity {
    public GamesAdapter adapter;
    /**
     * Null when the activity is started without a "CatName" extra.
     */
    String catname;
    public ListView gamesListview;
    public Game game;
    public Game gameitem;
    public ResultSet resultSet;
    private ProgressDialog progDailog;
    public List<Game> Games_data = new ArrayList<>();

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categoriesgames);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        this.gamesListview = findViewById(R.id.lv);
        // Backed by Games_data itself, so games appended later appear once the adapter is set
        // again.
        this.adapter = new GamesAdapter(getApplicationContext(), R.layout.game_listview_item_row, this.Games_data);
        this.catname = getIntent().getStringExtra("CatName");
        setTitle(this.catname);
        this.gamesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The tapped game's URL is sent as the "gameLink" extra for GameActivity to open.
                Game item = (Game) parent.getAdapter().getItem(pos);
                Intent myIntent = new Intent(getApplicationContext(), GameActivity.class);
                myIntent.putExtra("gameLink", item.getGameURL());
                startActivity(myIntent);
            }
        });
        // Not cancelable; it stays until the load thread's UI callback dismisses it.
        this.progDailog = ProgressDialog.show(this, "Getting Games : " + this.catname, "Loading Data...", true, false);
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
            }
        }).start();
        // Built on the UI thread and invoked directly from the posted runnable, which dismisses
        // the dialog.
        final Handler progressHandler = new Handler() {
            @Override // android.os.Handler
            public void handleMessage(Message msg) {
                progDailog.dismiss();
            }
        };
        // Loads the games of the selected category from the remote database off the UI thread
        Thread loadThread = new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Escape the category name before it is placed inside the SQL string literal
                String safeCatname = catname == null ? null
                        : catname.replace("\\", "\\\\").replace("'", "''");
                // LIKE gets no added wildcards, so it matches the name as given, though % or _ in
                // it still act as patterns. A null name is concatenated as the text null.
                resultSet = DataabaseManger.ResultSetFromDBQuery("db.example", "util", "db_user", "YOUR_DB_PASSWORD", "select id, Name ,Image ,link from htmlgames where Category like '" + safeCatname + "'");
                // Rows are handed to the adapter on the UI thread, as the list view that shows them expects
                final List<Game> loaded = new ArrayList<>();
                try {
                    while (resultSet.next()) {
                        // Columns 1 to 4 follow the select order of id, name, image and link,
                        // matching the Game constructor's arguments.
                        game = new Game(resultSet.getInt(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4));
                        loaded.add(game);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the connection whether or not reading threw.
                    DataabaseManger.closeConnection();
                }
                runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // After a failure this appends only the games read before the exception,
                        // and the dialog is still dismissed.
                        Games_data.addAll(loaded);
                        gamesListview.setAdapter(adapter);
                        progressHandler.handleMessage(new Message());
                    }
                });
            }
        });
        loadThread.start();
        // Attached immediately so the list shows empty while loading.
        this.gamesListview.setAdapter(this.adapter);
    }
}
