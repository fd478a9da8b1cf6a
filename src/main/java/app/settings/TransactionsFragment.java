/*
 * Shows a paged list of transactions fetched from the server. loadTransactions posts the stored
 * request parameters plus the filter fields, type and page number. Its callbacks parse the reply
 * into the adapter and switch between the shimmer placeholder, the list and the empty layout. The
 * scroll listener asks for the next page near the end of the list, while swipe-to-refresh and the
 * refresh button go through resetAndLoad, which returns to page one with a new adapter. page,
 * loading and totalPages are the state these paths share.
 */
package app.settings;

import androidx.recyclerview.widget.DividerItemDecoration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apk.joytronik.com.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Map;
import java.util.Objects;

import adapter.TransactionAdapter;

import dialog.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.TransactionFilter;
import data.TransactionParser;
import app.data.AppPrefs;

import util.ApiRequest;

public class TransactionsFragment extends Fragment {

    private final int firstPage;
    private final String type;
    private final TransactionFilter filter;
    private final TransactionCallback callback;
    private final TransactionAdapter.ItemListener itemListener;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout emptyLayout;
    private ShimmerFrameLayout shimmerLayout;

    /**
     * Built once per view. Each request rewrites the page entry, and any filter entry, once put,
     * stays in the map.
     */
    private Map params;

    private TransactionAdapter adapter;
    private AppPrefs prefs;

    /**
     * page is the page last requested, and totalPages is the count reported by the last successful
     * response. loading is true while a next-page request is in flight.
     */
    private int page = 1;
    private boolean loading = false;
    private int totalPages = 0;

    private int itemCount = 0;
    private int lastVisible = 0;

    /** The framework's constructor when it recreates the screen; the activity then shows its own list. */
    public TransactionsFragment() {
        this("all", new TransactionFilter(), null, null);
    }

    public TransactionsFragment(String type, TransactionFilter filter, TransactionCallback callback, TransactionAdapter.ItemListener itemListener) {
        firstPage = 1;
        this.type = type;
        this.filter = filter;
        this.callback = callback;
        this.itemListener = itemListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transactions_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts every new view of this fragment from page one with no known page count, whatever
        // the previous view reached.
        page = 1;
        loading = false;
        totalPages = 0;
        itemCount = 0;
        lastVisible = 0;

        prefs = AppPrefs.getInstance(getContext());
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        params = prefs.buildRequestParams();

        shimmerLayout = view.findViewById(R.id.shimmer);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyLayout = view.findViewById(R.id.layoutInfo);

        adapter = new TransactionAdapter(prefs.shouldShowProductImage());
        adapter.setListener(itemListener);

        // Runs after the views are looked up, since loadTransactions shows and hides them; the
        // adapter is attached to the list further down.
        loadTransactions();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // Ignores scroll events once detached, since the progress bar and bottom
                // navigation are looked up in the activity.
                if (getActivity() == null) return;

                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // Loads the next page once the last item is visible: for example, 20 items with
                // position 19 visible gives 20 <= 20. It is skipped during a pull-to-refresh,
                // while a request is in flight, or once page has reached totalPages.
                if (!refreshLayout.isRefreshing() && page < totalPages && !loading
                        && itemCount <= lastVisible + 1) {

                    // loading is set before the request so further scroll events cannot start a
                    // second request for the same page.
                    loading = true;
                    page++;

                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    BottomNavigationView nav = getActivity().findViewById(R.id.navigation_bottom);
                    // Slides the bottom navigation down by its own height while the next page
                    // loads; both response callbacks slide it back to 0.
                    nav.animate().translationY(nav.getHeight()).alpha(1.0f).setListener(null);

                    loadTransactions();
                }
            }
        });

        refreshLayout.setOnRefreshListener(this::resetAndLoad);
        view.findViewById(R.id.buttonRefresh).setOnClickListener(this::reloadFromButton);
    }

    private void loadTransactions() {
        // Sends no request while detached, because ApiRequest is built from the activity.
        if (getActivity() == null) return;

        // Only the first page swaps the list for the shimmer placeholder; later pages are appended
        // below the rows already shown.
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) shimmerLayout.startShimmer();
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Only non-empty filter fields are sent, and type "all" sends no status entry.
        if (!filter.getProduct().isEmpty()) {
            params.put("requests[transactions][produk]", filter.getProduct());
        }
        if (!filter.getSid().isEmpty()) {
            params.put("requests[transactions][sid]", filter.getSid());
        }
        if (!filter.getFromDate().isEmpty()) {
            params.put("requests[transactions][dari_tanggal]", filter.getFromDate());
        }
        if (!filter.getToDate().isEmpty()) {
            params.put("requests[transactions][ke_tanggal]", filter.getToDate());
        }
        if (!type.equals("all")) {
            params.put("requests[transactions][status]", type);
        }

        params.put("requests[transactions][page]", String.valueOf(page));

        new ApiRequest(getActivity()).post(prefs.buildApiUrl("get"), params, new ApiRequest.ApiCallback() {

            @Override
            public void onError(String message) {
                // The refresh spinner and loading flag are reset before the detach check, so a
                // later request is not blocked.
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                loading = false;

                if (getActivity() == null) return;

                // A failed first page leaves only the empty layout in view.
                if (page == 1 && getContext() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                if (getContext() != null) {
                    DialogHelper.show(getContext(), message, false);
                }

                // Restores the bottom navigation and progress bar, and steps page back by one so
                // the same page is requested again on the next qualifying scroll.
                if (page > 1) {
                    BottomNavigationView nav = getActivity().findViewById(R.id.navigation_bottom);
                    nav.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // The failed page is asked for again on the next scroll
                    page--;
                }
            }

            @Override
            public void onSuccess(String response) {
                // The raw response reaches the callback before any parsing, even when the fragment
                // is detached or the body is not valid JSON.
                if (callback != null) callback.onResponse(response);
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                loading = false;

                if (getActivity() == null) return;

                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        JSONObject data = json.getJSONObject("transactions");
                        // pages bounds the scroll loader: with pages 3, scrolling can still fetch
                        // pages 2 and 3, and no further.
                        totalPages = data.getInt("pages");

                        JSONArray results = data.getJSONArray("results");

                        // Rows are appended to the current adapter, so later pages extend the list
                        // shown for page 1.
                        if (results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                adapter.addItem(TransactionParser.parse(getContext(), results.getJSONObject(i)));
                            }

                            if (page == 1) {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else if (page == 1) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // When success is false, the message field is shown in a dialog, and on
                        // the first page the empty layout replaces the list.
                        if (page == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                        if (getContext() != null) {
                            DialogHelper.show(getContext(), json.getString("message"), true);
                        }
                    }

                } catch (JSONException e) {
                    // A missing or mistyped key lands here, and rows added before the failure stay
                    // in the adapter.
                    if (page == 1 && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    if (getContext() != null) {
                        DialogHelper.show(getContext(), Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                // Later pages restore the bottom navigation and hide the progress bar, whether
                // parsing succeeded or not.
                if (page > 1) {
                    BottomNavigationView nav = getActivity().findViewById(R.id.navigation_bottom);
                    nav.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });
    }

    private void reloadFromButton(View v) {
        // Showing the refresh spinner holds off the scroll loader during the reload; the response
        // callbacks turn it off.
        refreshLayout.setRefreshing(true);
        resetAndLoad();
    }

    private void resetAndLoad() {
        page = 1;
        loading = false;
        totalPages = 0;
        itemCount = 0;
        lastVisible = 0;

        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        shimmerLayout.startShimmer();

        // A fresh adapter drops the rows of all previous pages instead of clearing them in place.
        adapter = new TransactionAdapter(prefs.shouldShowProductImage());
        adapter.setListener(itemListener);

        loadTransactions();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    public interface TransactionCallback {
        /**
         * Receives the raw body of every successful response, before this fragment parses it.
         */
        void onResponse(String message);
    }
}
