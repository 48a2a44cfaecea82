/*
 * Shows a search field in the menu that is always expanded, restyled, and bound to ContentActivity
 * as the searchable activity, so submitted queries go there through the SearchView's default
 * handling. Each query change is sent to the page's script as "searchQueryChanged". Losing focus
 * with an empty query closes the screen. getUrl points the screen at the suggestions path.
 */
package com.caldavia.android;

import android.app.SearchManager;
import android.content.ComponentName;
import android.graphics.Color;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView.OnQueryTextListener;
import androidx.appcompat.widget.SearchView.SearchAutoComplete;
import android.view.Menu;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.caldavia.android.model.QHost;
import com.caldavia.android.util.QLog;
import com.caldavia.android.view.QWebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestionsActivity extends ContentActivity {
  protected static final String TAG = SearchSuggestionsActivity.class.getName();

  @Override
  protected String getUrl() {
    return QHost.baseURLWithPath("/search/suggestions");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.search_suggestions, menu);

    SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
    final SearchView searchView = (SearchView) MenuItemCompat
        .getActionView(menu.findItem(R.id.search_bar_expanded));
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    // Change the hint and text color.
    SearchAutoComplete search_text = (SearchAutoComplete) searchView
        .findViewById(R.id.search_src_text);
    search_text.setHintTextColor(getResources().getColor(R.color.white_half_opac));
    search_text.setTextColor(Color.WHITE);

    // Change the background and paddings.
    View searchplate = (View) searchView.findViewById(R.id.search_plate);
    searchplate.setBackgroundResource(R.drawable.quora_edit_text_holo_light);
    // Top and bottom padding are set to zero, while the plate's side padding is kept.
    int paddingTop = 0;
    int paddingRight = searchplate.getPaddingRight();
    int paddingBottom = 0;
    int paddingLeft = searchplate.getPaddingLeft();
    searchplate.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    // Change the magnifying glass icon.
    ImageView ivMag = (ImageView) searchView.findViewById(R.id.search_mag_icon);
    ivMag.setImageResource(R.drawable.search);

    ImageView ivClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
    // Hides the clear button, so the query can be emptied only by deleting its text.
    ivClose.setVisibility(View.GONE);

    // Use ContentActivity as the searchable activity
    searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this,
        ContentActivity.class.getCanonicalName())));

    // Keeps the field expanded instead of collapsing it to the icon.
    searchView.setIconifiedByDefault(false);

    searchView.setQueryHint(getString(R.string.search_hint));
    // Stops the keyboard from opening its full-screen editor, which in landscape would cover the
    // suggestions.
    searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // Focus is given at once, so that a later loss of focus, checked below, can close the screen.
    searchView.requestFocus();

    searchView.setOnQueryTextListener(new OnQueryTextListener() {

      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit, which sends the query to the
        // searchable activity set above.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        JSONObject data = new JSONObject();
        try {
          data.put("query", newText);
        } catch (JSONException e) {
          // When the put fails, the message is still sent, but without a "query" key.
          QLog.e(TAG, "JSONException on query " + newText);
        }
        // If there is no fragment, the change is dropped.
        QWebViewFragment f = getFragment();
        if (f != null) {
          f.sendMessageToJavaScript("searchQueryChanged", data);
        }
        // Returning false leaves suggestion handling to the SearchView's default behavior.
        return false;
      }
    });

    searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Emptiness is an exact string comparison, so a query of only spaces counts as content.
        boolean isEmpty = "".equals(searchView.getQuery().toString());
        if (!hasFocus && isEmpty) {
          finish();
        }
      }
    });
    return true;
  }
}
