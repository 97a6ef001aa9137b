/*
 * Shows a paged list of articles with a collapsible short-news header above it and a "load more"
 * row below it. onCreate gathers the application object, database, API handle and fonts.
 * onActivityCreated builds a RedaktionAdapter, passing this fragment to it, with an item count
 * taken from saved state or the previous adapter. The short-news text views and footer controls
 * are public fields. Header and footer must be attached before the adapter is set, and onResume
 * re-attaches them if the list lost them. Tapping an article copies its fields into a Bundle and
 * asks the activity to switch to the article fragment.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.RedaktionAdapter;
import de.priderio.app.models.Article;
import de.priderio.app.provider.DataProvider;

/**
 * Fragments of type list showing all articles. The short news are shown above the list.
 * Also all data and articles are loaded by the {@link RedaktionAdapter}
 */
public class RedaktionFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {


    private Context context;
    private TUData tudata;
    private Resources res;
    /**
     * Obtained from the application object in onCreate; the API handle below comes from this
     * database.
     */
    private DBHelper database;
    private APICaller api;
    private ProgressDialog dialog = null;
    private MainContainerActivity activity;

    private RedaktionAdapter adapter;

    // adapter loading on bottom
    public Button load_button;
    /**
     * Footer controls: a click hides load_button and shows list_loader before the adapter loads
     * the next page.
     */
    public LinearLayout list_loader;

    // shortnews ui elements
    public TextView shortnewsHeader;
    public TextView shortnewsDate;
    public TextView shortnewsContent;

    private View header;
    private View footer;

    private Typeface roboto_light;
    private Typeface roboto_regular;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();
        // The hosting activity must be a MainContainerActivity, or this cast throws
        // ClassCastException.
        activity = (MainContainerActivity) getSherlockActivity();
        tudata = (TUData) getSherlockActivity().getApplicationContext();
        // Registers the hosting activity as the active one on the shared application object.
        tudata.setActiveActivity(getSherlockActivity());
        database = tudata.getDatabase(getSherlockActivity());
        api = database.getApi();

        res = getResources();
        setHasOptionsMenu(true);

        roboto_light = Utils.getRobotoLight(context);
        roboto_regular = Utils.getRobotoRegular(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.redaktion, container, false);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_redaktion));
        getListView().setFastScrollEnabled(false);


        // The initial count comes first from the saved bundle, then from an adapter left over from
        // an earlier view, then from the page size. For example, if 30 articles were shown before
        // rotation, onSaveInstanceState stored 30, so the new adapter is asked for 30 and the list
        // keeps its length.
        int itemsToLoad = Constants.REDAKTION_ARTICLES_PER_PAGE;
        if (savedInstanceState != null) {
            itemsToLoad = savedInstanceState.getInt("statePositionKey");
        } else if (adapter != null) {
            itemsToLoad = adapter.getCount();
        }
        adapter = new RedaktionAdapter(context, this, itemsToLoad);


        // Header and footer are added only when no adapter is set yet, because older ListView
        // versions require addHeaderView and addFooterView to come before setAdapter.
        if (getListAdapter() == null) {
            addFooterAndHeader();
        }
        setListAdapter(adapter);
    }


    private void addFooterAndHeader() {
        // Header
        this.header = getSherlockActivity().getLayoutInflater().inflate(R.layout.redaktion_shortnews, null);
        shortnewsHeader = (TextView) header.findViewById(R.id.redaktion_shortnews_header);
        shortnewsHeader.setTypeface(roboto_light);
        shortnewsDate = (TextView) header.findViewById(R.id.redaktion_shortnews_date);
        shortnewsDate.setTypeface(roboto_light);
        shortnewsContent = (TextView) header.findViewById(R.id.redaktion_shortnews_content);
        shortnewsContent.setTypeface(roboto_light);

        // Switch exists only from API 14, so older devices read the same view id as a CheckBox.
        // Both are CompoundButtons, so the two branches behave the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Switch shortnewsSwitch = (Switch) header.findViewById(R.id.redaktion_shortnews_switch);
            // The preference defaults to false, so short news starts collapsed until the user
            // opens it once.
            if (tudata.getPrefs().getBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH",false)) {
                shortnewsSwitch.setChecked(true);
                shortnewsContent.setVisibility(View.VISIBLE);
                shortnewsDate.setVisibility(View.VISIBLE);
            } else {
                shortnewsSwitch.setChecked(false);
                shortnewsContent.setVisibility(View.GONE);
                shortnewsDate.setVisibility(View.GONE);
            }

            shortnewsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        shortnewsContent.setVisibility(View.VISIBLE);
                        shortnewsDate.setVisibility(View.VISIBLE);
                        // Short news is fetched only when the section is opened, so hidden content
                        // costs no request.
                        adapter.loadShortNews();
                    } else {
                        shortnewsContent.setVisibility(View.GONE);
                        shortnewsDate.setVisibility(View.GONE);
                    }
                    // commit writes the preference synchronously, so the chosen state survives an
                    // immediate restart.
                    tudata.getPrefs().edit().putBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH", isChecked).commit();
                }
            });
        } else {
            CheckBox shortnewsSwitchCompatible = (CheckBox) header.findViewById(R.id.redaktion_shortnews_switch);
            if (tudata.getPrefs().getBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH",false)) {
                shortnewsSwitchCompatible.setChecked(true);
                shortnewsContent.setVisibility(View.VISIBLE);
                shortnewsDate.setVisibility(View.VISIBLE);
            } else {
                shortnewsSwitchCompatible.setChecked(false);
                shortnewsContent.setVisibility(View.GONE);
                shortnewsDate.setVisibility(View.GONE);
            }
            shortnewsSwitchCompatible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        shortnewsContent.setVisibility(View.VISIBLE);
                        shortnewsDate.setVisibility(View.VISIBLE);
                        adapter.loadShortNews();
                    } else {
                        shortnewsContent.setVisibility(View.GONE);
                        shortnewsDate.setVisibility(View.GONE);
                    }
                    tudata.getPrefs().edit().putBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH", isChecked).commit();
                }
            });
        }

        getListView().addHeaderView(header);

        // footer listview item
        this.footer = getSherlockActivity().getLayoutInflater().inflate(R.layout.forum_posts_header, null);
        load_button = (Button) this.footer.findViewById(R.id.forum_posts_more_button);
        list_loader = (LinearLayout) this.footer.findViewById(R.id.forum_posts_more_loader);

        load_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list_loader.setVisibility(View.VISIBLE);
                load_button.setVisibility(View.GONE);
                adapter.loadMore();
            }
        });

        getListView().addFooterView(this.footer);
    }



    @Override
    public void onResume() {
        super.onResume();
        activity.getSlidingMenu().showContent();

        if (adapter != null) {
            // An adapter without header or footer views means the list view was recreated. The
            // adapter is detached, header and footer are added, and the adapter is set again to
            // keep the required order.
            if (getListAdapter() != null && getListView().getHeaderViewsCount() == 0 && getListView().getFooterViewsCount() == 0) {
                setListAdapter(null);
                addFooterAndHeader();
                setListAdapter(adapter);
            }
            // Short news is refreshed on every resume, not only on first creation.
            adapter.loadShortNews();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("TUAPP", "saved instance called in fragment");
        // onActivityCreated reads this count back so the list can be restored to the same length.
        outState.putInt("statePositionKey", adapter.getCount());
    }




    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // neither the short news above nor the row for more below
        if (position != 0 && position != l.getCount() - 1) {
            Article article = (Article) l.getItemAtPosition(position);

            Bundle bundle = new Bundle();
            bundle.putInt("de.priderio.app.redaktion.article.id", article.id);
            bundle.putInt("de.priderio.app.redaktion.article.id", article.id);
            bundle.putString("de.priderio.app.redaktion.article.title", article.title);
            bundle.putString("de.priderio.app.redaktion.article.date", article.date);
            bundle.putString("de.priderio.app.redaktion.article.text", article.text);
            bundle.putString("de.priderio.app.redaktion.article.author", article.username);
            bundle.putString("de.priderio.app.redaktion.article.comments_allowed", article.comments_allowed);
            bundle.putInt("de.priderio.app.redaktion.article.comments_num", article.num_comments);
            // A Bundle takes a String array, not a list, so the image URLs are copied into one
            // sized to the list.
            bundle.putStringArray("de.priderio.app.redaktion.article.images", article.imageUrls.toArray(new String[article.imageUrls.size()]));

            activity.switchFragment(RedaktionArticleFragment.class.getName(), bundle, Constants.FRAGMENT, true);
        }
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.redaktion_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                activity.toggle();
                return true;

            case R.id.menu_reload:
                // The reload is requested even when offline; the toast only tells the user that no
                // connection is available.
                if (adapter != null)
                    adapter.forceReload();
                if (!Utils.isNetworkAvailable(getSherlockActivity()))
                    Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }





    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the articles id gets a CursorLoader, over the provider's "articles" path sorted by
        // date. Any other id returns null.
        CursorLoader cl;
        switch (id) {
            case Constants.LOADER_ARTICLES:
                Uri uri = Uri.withAppendedPath(DataProvider.TUContract.AUTHORITY, "articles");
                cl = new CursorLoader(getActivity(), uri, null, null, null, "date");
                break;
            default:
                cl = null;
                break;
        }
        return cl;
    }

    /**
     * The cursor result is not consumed here; the list is fed by the RedaktionAdapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
    }


    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

}
