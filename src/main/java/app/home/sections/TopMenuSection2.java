/*
 * Builds a three-column grid of three fixed menu entries (wallet history, deposit, notifications),
 * each carrying a navigation path. bind must be called after construction to attach the adapter
 * and add the items, and a tap hands the tapped item to NavigationHelper.open.
 */
package app.home.sections;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.adapter.MenuAdapter;
import app.adapter.SectionHost;
import data.MenuItem;

import navigation.NavigationHelper;

/**
 * Section menu atas.
 *
 * Grid 3 kolom dengan data statis: Saldo / Deposit / Notifikasi.
 * Klik item diarahkan lewat NavigationHelper.open.
 */
public class TopMenuSection2 {

    public final SectionHost host;
    public final TopMenuData data;
    public final View root;
    private final LinearLayout container;
    private final RecyclerView recycler;

    public TopMenuSection2(SectionHost host, TopMenuData data) {
        this.host = host;
        this.data = data;
        this.root = View.inflate(host.context, R.layout.main_content_default_top_menu, null);
        container = root.findViewById(R.id.layout);
        recycler = root.findViewById(R.id.recyclerView);
    }

    /** Helper untuk membuat item menu statis. */
    static MenuItem createItem(int iconRes, String name, String badge, String path) {
        MenuItem item = new MenuItem();
        item.setName(name);
        item.setSubtitle("");
        item.setImageUrl("");
        item.setIconRes(iconRes);
        item.setBadge(badge);
        item.setColor("");
        item.setType("");
        item.setPath(path);
        return item;
    }

    /**
     * The position is ignored; navigation depends only on the item passed in.
     */
    private void onItemClick(int position, MenuItem item) {
        NavigationHelper.open(host.context, false, item);
    }

    public TopMenuSection2 bind() {
        // With hideBackground false, the layout keeps the background it got from inflation.
        if (data.hideBackground) {
            container.setBackground(null);
        }

        // The 3 columns match the 3 passed to MenuAdapter, so the three items fill one row.
        recycler.setLayoutManager(new GridLayoutManager(host.context, 3));
        recycler.setItemAnimator(new DefaultItemAnimator());

        MenuAdapter adapter = new MenuAdapter("grid", 3, host.prefs.isDarkMode());
        adapter.setItemLayout(R.layout.menu_item_custom);
        adapter.setOnItemClickListener(this::onItemClick);
        recycler.setAdapter(adapter);

        // Item statis: Saldo, Deposit, Notifikasi
        adapter.addItem(createItem(
                R.drawable.ic_account_balance_wallet_black_24dp,
                data.walletTitle, "", "akun/riwayat-saldo"));
        adapter.addItem(createItem(
                R.drawable.ic_payment_black_24dp,
                host.context.getString(R.string.deposit), "", "akun/deposit"));
        // The badge shows the count only when it is positive: 4 gives "4", while 0 or a negative
        // count gives an empty badge.
        adapter.addItem(createItem(
                R.drawable.ic_notifications_black_24dp,
                host.context.getString(R.string.notifications),
                data.notificationCount > 0 ? String.valueOf(data.notificationCount) : "",
                "akun/notifikasi"));

        return this;
    }

    /** Data untuk section menu atas. */
    public static class TopMenuData {
        /** Jika true, latar belakang layout dihapus. */
        public boolean hideBackground;
        /** Judul menu Saldo. */
        public String walletTitle;
        /** Jumlah notifikasi (0 = badge kosong). */
        public long notificationCount;
    }
}
