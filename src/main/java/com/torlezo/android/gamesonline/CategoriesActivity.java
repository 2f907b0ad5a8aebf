/*
 * Shows a list of the distinct game categories read from a remote database, under a banner ad, and
 * opens CategoryGamesActivity for the tapped category. onCreate binds the list view to an adapter
 * over Cats_data and shows a blocking progress dialog. A background thread then runs the query,
 * collects the rows into a local list and closes the connection. It then posts back to the UI
 * thread to append those rows, reattach the adapter and dismiss the dialog. On back, a random draw
 * may open EvaluationDialog before the activity closes.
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

import com.torlezo.android.gamesonline.util.CategoriesAdapter;
import com.torlezo.android.gamesonline.util.Category;
import com.torlezo.android.gamesonline.util.DataabaseManger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CategoriesActivity extends Activity {
    public CategoriesAdapter adapter;
    public ListView catsListview;
    public ResultSet resultSet;
    private ProgressDialog progDailog;
    public List<Category> Cats_data = new ArrayList<>();
    public Category categ = null;
    public Category Cat = null;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        this.catsListview = findViewById(R.id.lv);
        // The adapter wraps Cats_data itself, so rows added to that list later show up once the
        // adapter is set again after loading.
        this.adapter = new CategoriesAdapter(getApplicationContext(), R.layout.listview_item_row, this.Cats_data);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        this.catsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The row object comes from the adapter at the tapped position; its name travels
                // as the "CatName" extra, which CategoryGamesActivity reads for its title and
                // query.
                Category item = (Category) parent.getAdapter().getItem(pos);
                Intent myIntent = new Intent(getApplicationContext(), CategoryGamesActivity.class);
                myIntent.putExtra("CatName", item.getCatName());
                startActivity(myIntent);
            }
        });
        // Indeterminate and not cancelable, so the user waits until the load thread's UI callback
        // dismisses it.
        this.progDailog = ProgressDialog.show(this, "Getting Categories List ", "Loading Data...", true, false);
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
            }
        }).start();
        // Created on the UI thread; its handleMessage is called directly from the posted runnable
        // to dismiss the dialog.
        final Handler progressHandler = new Handler() {
            @Override // android.os.Handler
            public void handleMessage(Message msg) {
                progDailog.dismiss();
            }
        };
        // Loads the category list from the remote database off the UI thread
        Thread loadThread = new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                resultSet = DataabaseManger.ResultSetFromDBQuery("db.example", "util", "db_user", "YOUR_DB_PASSWORD", "select distinct Category from htmlgames");
                // Rows are handed to the adapter on the UI thread, as the list view that shows them expects
                final List<Category> loaded = new ArrayList<>();
                try {
                    // Each row's first column becomes one Category; any exception, including a
                    // null result set, ends the loop and keeps the rows read so far.
                    while (resultSet.next()) {
                        categ = new Category(resultSet.getString(1));
                        loaded.add(categ);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether reading succeeded or failed, so the connection is closed in
                    // both cases.
                    DataabaseManger.closeConnection();
                }
                runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // Reached even after a failure, so the dialog is always dismissed,
                        // possibly with an empty list.
                        Cats_data.addAll(loaded);
                        catsListview.setAdapter(adapter);
                        progressHandler.handleMessage(new Message());
                    }
                });
            }
        });
        loadThread.start();
        // Attached right away, so the list shows empty until the loaded rows are posted.
        this.catsListview.setAdapter(this.adapter);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Math.random returns a value in [0, 1), so the test passes for values in (0, 0.7): 0.42
        // opens EvaluationDialog, 0.85 does not; the activity closes either way.
        double r01 = Math.random();
        if (r01 > 0.0d && 0.7d > r01) {
            startActivity(new Intent(getApplicationContext(), EvaluationDialog.class));
        }
        super.onBackPressed();
    }
}
