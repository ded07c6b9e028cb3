/*
 * Shows a RecyclerView list of dynamic plugin packages, followed by one fixed control card for
 * opening routes by hand. Download and install state arrives through onDynamicStateChange. A known
 * "name@version" key updates its existing row in place, and an unknown key inserts a new row
 * sorted by priority and then by name. Each bound holder registers itself as its item's change
 * listener, so updates redraw only visible rows, and recycling removes that link. Static settings
 * hold the click callback and the QR-code test plugin name and save path, which every adapter
 * instance and holder share. The insertion search expects the fixed card, added by addTestItems,
 * to be the last entry.
 */
package com.ss.android.dynamicart.homepage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.common.utility.UIUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.manage.KernelAppManager;
import com.bytedance.flutter.dynamicart.state.DynamicartState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.BaseItemHolder> {
    private static final int TYPE_FIXED = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Display order: dynamic items sorted by compareTo, then the fixed card, which is expected to
     * stay at the end.
     */
    private final List<DynamicartItem> mItems = new ArrayList<>();
    /**
     * Keyed by pluginName@versionCode, the same key onDynamicStateChange builds, and holds the
     * same objects as mItems; the fixed card is never put here.
     */
    private final Map<String, DynamicartItem> mItemIndex = new HashMap<>();
    /**
     * Static, so it is shared by every adapter and read directly by both holder classes on a tap;
     * while it is null, open requests are dropped.
     */
    private static OnDynamicItemClickListener sOnItemClickListener;
    /**
     * Both QR-code values must be non-null when the fixed card is bound for its test section to
     * appear; changing them later shows only after a rebind.
     */
    private static String sQrcodePluginName;
    private static String sQrcodeSavePath;

    private LayoutInflater mInflater;
    /**
     * Used only to scroll back to the top after an insertion.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    MyAdapter(Context context, RecyclerView.LayoutManager layoutManager) {
        super();
        mInflater = LayoutInflater.from(context);
        this.mLayoutManager = layoutManager;
    }

    public static void setOnItemClickListener(OnDynamicItemClickListener listener) {
        sOnItemClickListener = listener;
    }

    public static OnDynamicItemClickListener getOnItemClickListener() {
        return sOnItemClickListener;
    }

    public static void setQrcodePluginName(String qrcodePluginName) {
        sQrcodePluginName = qrcodePluginName;
    }

    public static void setQrcodeSavePath(String qrcodeSavePath) {
        sQrcodeSavePath = qrcodeSavePath;
    }

    public static String getQrcodePluginName() {
        return sQrcodePluginName;
    }

    public static String getQrcodeSavePath() {
        return sQrcodeSavePath;
    }

    @NonNull
    @Override
    public BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseItemHolder holder;
        // Any view type other than TYPE_ITEM gets the fixed card layout.
        if (viewType != TYPE_ITEM) {
            holder = new FixedItemHolder(mInflater.inflate(R.layout.fixed_item_layout, parent, false));
        } else {
            holder = new DynamicartItemHolder(mInflater.inflate(R.layout.dynamic_item_layout, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemHolder holder, int position) {
        // The first row gets a 16dp top margin and every other row 8dp; this is set on every bind
        // because a recycled view can move between position 0 and later positions.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.topMargin = (int) UIUtils.dip2Px(holder.itemView.getContext(), position == 0 ? 16 : 8);
        holder.itemView.setLayoutParams(layoutParams);
        holder.bindItem(mItems.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the DynamicartItem constructor that built the item, so the fixed
        // card reports TYPE_FIXED.
        return mItems.get(position).type;
    }

    @Override
    public void onViewRecycled(@NonNull BaseItemHolder holder) {
        // Unlinks the old item so later state changes on it no longer redraw a view that may now
        // show another row; the fixed card never has a listener, so nothing changes for it.
        if (holder.mItem != null) {
            holder.mItem.setOnItemChangeListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void onDynamicStateChange(DynamicartState state) {
        // Example: plugin "demo" at version 3 gives "demo@3", so two versions of one plugin become
        // separate rows.
        String id = state.getPluginName() + "@" + state.getVersionCode();
        if (mItemIndex.containsKey(id)) {
            // An existing row takes only the new status and progress; priority and extra from
            // later states are not applied.
            DynamicartItem item = mItemIndex.get(id);
            item.status = state.getStatus();
            if (state.getStatus() == 1 && state.getTotalBytesToDownload() != 0) {
                // Multiplying by 100L first keeps the math in long and avoids truncating to zero,
                // e.g. 512 of 2048 bytes gives 51200 / 2048 = 25; a zero total skips the division
                // and keeps the previous progress.
                item.progress = (int) (state.getBytesDownloaded() * 100L / state.getTotalBytesToDownload());
            }
            // Redraws only if a holder is currently bound to this item; otherwise the new values
            // show on its next bind.
            item.notifyItemChanged();
        } else {
            // Description, cover URL and route come from the state's JSON extra string.
            DynamicartItem item = new DynamicartItem(state.getPluginName(), state.getVersionCode(), state.getExtra());
            item.status = state.getStatus();
            item.priority = state.getPriority();
            if (state.getStatus() == 1 && state.getTotalBytesToDownload() != 0) {
                item.progress = (int) (state.getBytesDownloaded() * 100L / state.getTotalBytesToDownload());
            }
            // the last item is the fixed one and is never compared
            int index = 0;
            // Walks every entry except the last and stops at the first one that sorts after the
            // new item. Example: with priorities [5, 3 "a", fixed], a new priority 3 "b" passes
            // both entries, so index becomes 2, just before the fixed card. With only one entry or
            // none, index stays 0.
            if (mItems.size() > 1) {
                for (int i = 0; i < mItems.size() - 1; i++) {
                    // Using >= puts an item after existing items that compare equal to it.
                    if (item.compareTo(mItems.get(i)) >= 0) {
                        index = i + 1;
                    } else {
                        break;
                    }
                }
            }
            mItems.add(index, item);
            mItemIndex.put(id, item);
            notifyItemInserted(index);
            // Jumps to the top after every insertion, wherever the row landed.
            mLayoutManager.scrollToPosition(0);
        }
    }

    void addTestItems() {
        // 添加测试数据
        if (mItems.size() == 0) {
            // Adds the fixed card only when the list is empty, so it must run before the first
            // state update for the card to appear at all.
            mItems.add(new DynamicartItem());
            notifyItemInserted(0);
        }
    }

    /**
     * One row model; type separates plugin rows from the fixed card, and status, progress and
     * priority are updated in place by the adapter.
     */
    static class DynamicartItem implements Comparable<DynamicartItem> {
        int type = TYPE_ITEM;
        String pluginName;
        String route;
        int pluginVersion;
        String decription;
        String coverUrl;
        int status;
        int progress;
        int priority;
        /**
         * Holds one listener, so the last holder to bind this item is the only one redrawn.
         */
        private OnItemChangeListener itemChangeListener;

        interface OnItemChangeListener {
            void onChange(DynamicartItem item);
        }

        /**
         * If pluginExtra is not valid JSON, the error is printed and description, cover and route
         * stay null; optString gives "" for keys that are absent.
         */
        DynamicartItem(@NonNull String pluginName, int pluginVersion, String pluginExtra) {
            super();
            this.pluginName = pluginName;
            this.pluginVersion = pluginVersion;
            try {
                JSONObject json = new JSONObject(pluginExtra);
                this.decription = json.optString("description");
                this.coverUrl = json.optString("cover_url");
                this.route = json.optString("route");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        DynamicartItem() {
            super();
            // pluginName stays null here, which is why the insertion loop never compares against
            // this card.
            this.type = TYPE_FIXED;
        }


        void setOnItemChangeListener(OnItemChangeListener itemChangeListener) {
            this.itemChangeListener = itemChangeListener;
        }

        void notifyItemChanged() {
            if (itemChangeListener != null) {
                itemChangeListener.onChange(this);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DynamicartItem that = (DynamicartItem) o;
            // Identity is name plus version, matching the adapter's index key; status and priority
            // are ignored.
            return pluginName.equals(that.pluginName) && pluginVersion == that.pluginVersion;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields equals compares.
            return Arrays.hashCode(new Object[]{pluginName, pluginVersion});
        }

        @Override
        public int compareTo(@NonNull DynamicartItem o) {
            // Higher priority sorts first: for this priority 5 and other priority 2, the result is
            // 2 - 5 = -3, so this item comes first. Ties sort by pluginName ascending, so two
            // versions of one plugin compare as 0.
            if (this.priority != o.priority) {
                // 优先级高的在前面
                return o.priority - this.priority;
            }
            return this.pluginName.compareTo(o.pluginName);
        }
    }

    public interface OnDynamicItemClickListener {
        /**
         * The fixed card passes "" as pluginName and null as launchFilePath for host routes, and
         * "preset" as pluginName for the preset zip.
         */
        void onOpenItemClick(Context context, String pluginName, String route, String launchFilePath);
    }

    /**
     * Subclasses must call super.bindItem so mItem is set, since onViewRecycled and the click
     * handlers read it.
     */
    abstract static class BaseItemHolder extends RecyclerView.ViewHolder {
        DynamicartItem mItem;
        BaseItemHolder(View itemView) {
            super(itemView);
        }

        @CallSuper
        protected void bindItem(DynamicartItem item) {
            mItem = item;
        }
    }

    /**
     * Control card whose buttons all share one click handler that dispatches on the view id.
     */
    static class FixedItemHolder extends BaseItemHolder implements View.OnClickListener {

        private Button mOpenHostBtn;
        private Button mOpenPresetBtn;
        private Button mOpenRouteBtn;
        private Button mOpenQrCodeTestBtn;
        private Button mClearAndExitBtn;
        private EditText mHostRouteEditText;
        private EditText mPresetRouteEditText;
        private EditText mDynamicPluginEditText;
        private EditText mDynamicRouteEditText;
        private EditText mQrCodeTestRouteEditText;
        private TextView mQrCodePluginTxt;
        private View mQrCodeTestContainer;

        FixedItemHolder(View itemView) {
            super(itemView);
            mOpenHostBtn = itemView.findViewById(R.id.open_host_btn);
            mOpenPresetBtn = itemView.findViewById(R.id.open_preset_btn);
            mClearAndExitBtn = itemView.findViewById(R.id.exit_btn);
            mOpenRouteBtn = itemView.findViewById(R.id.open_dynamic_btn);
            mOpenQrCodeTestBtn = itemView.findViewById(R.id.open_qrcode_test_btn);
            mHostRouteEditText = itemView.findViewById(R.id.host_route_edt_txt);
            mPresetRouteEditText = itemView.findViewById(R.id.preset_route_edt_txt);
            mDynamicRouteEditText = itemView.findViewById(R.id.dynamic_route_edt_txt);
            mDynamicPluginEditText = itemView.findViewById(R.id.plugin_edt_txt);
            mQrCodeTestContainer = itemView.findViewById(R.id.qrcode_test_container);
            mQrCodePluginTxt = itemView.findViewById(R.id.qrcode_test_plugin_txt);
            mQrCodeTestRouteEditText = itemView.findViewById(R.id.qrcode_test_route_edt_txt);


            mOpenHostBtn.setOnClickListener(this);
            mOpenPresetBtn.setOnClickListener(this);
            mClearAndExitBtn.setOnClickListener(this);
            mOpenRouteBtn.setOnClickListener(this);
            mOpenQrCodeTestBtn.setOnClickListener(this);
        }

        @Override
        protected void bindItem(DynamicartItem item) {
            super.bindItem(item);

            if (null != getQrcodePluginName() && null != getQrcodeSavePath()) {
                mQrCodeTestContainer.setVisibility(View.VISIBLE);
                // Resets the QR-code route to "/" on each bind, discarding any text typed before
                // the view was rebound.
                mQrCodeTestRouteEditText.setText("/");
                mQrCodePluginTxt.setText(getQrcodePluginName());
            } else {
                mQrCodeTestContainer.setVisibility(View.GONE);
            }


        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.open_host_btn) {
                String route = mHostRouteEditText.getText().toString();
                if (sOnItemClickListener != null) {
                    sOnItemClickListener.onOpenItemClick(v.getContext(), "", route, null);
                }
            } else if (id == R.id.open_preset_btn) {
                // A fixed path on external storage, checked for existence at tap time.
                File file = new File("/sdcard/Android/flutter.zip");
                if (file.exists()) {
                    String route = mPresetRouteEditText.getText().toString();
                    if (sOnItemClickListener != null) {
                        sOnItemClickListener.onOpenItemClick(v.getContext(), "preset", route, file.getAbsolutePath());
                    }
                } else {
                    Toast.makeText(v.getContext(), "flutter.zip文件不存在！", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.open_dynamic_btn) {
                String route = mDynamicRouteEditText.getText().toString();
                String pluginName = mDynamicPluginEditText.getText().toString();
                // The path is looked up by the typed plugin name; a missing listener also produces
                // the not-found toast.
                String filePath = Dynamicart.getKernelAppPath(pluginName);
                if (TextUtils.isEmpty(filePath) || sOnItemClickListener == null) {
                    Toast.makeText(v.getContext(), "没有找到" + pluginName + "对应的动态包！", Toast.LENGTH_SHORT).show();
                } else {
                    sOnItemClickListener.onOpenItemClick(v.getContext(), pluginName, route, filePath);
                }
            } else if (id == R.id.exit_btn) {
                // Data is cleared first because nothing after killProcess runs in this process.
                KernelAppManager.getInstance().clearData();
                android.os.Process.killProcess(android.os.Process.myPid());
            }else if (id == R.id.open_qrcode_test_btn) {
                String route = mQrCodeTestRouteEditText.getText().toString();
                if (sOnItemClickListener != null) {
                    // Sends the static QR-code plugin name and save path as the plugin name and
                    // launch file.
                    sOnItemClickListener.onOpenItemClick(v.getContext(), getQrcodePluginName(), route, getQrcodeSavePath());
                }
            }
        }
    }

    /**
     * Row for one plugin package; it redraws itself when its item reports a change, opens the
     * package on tap and copies its path on long press.
     */
    static class DynamicartItemHolder extends BaseItemHolder implements View.OnClickListener, View.OnLongClickListener, DynamicartItem.OnItemChangeListener {
        private TextView mPluginNameText;
        private TextView mPluginVersionText;
        private TextView mPluginDescription;
        private TextView mStatusText;
        private ProgressBar mProgressBar;

        DynamicartItemHolder(View itemView) {
            super(itemView);
            mPluginNameText = itemView.findViewById(R.id.plugin_name_txt);
            mPluginVersionText = itemView.findViewById(R.id.plugin_version_txt);
            mPluginDescription = itemView.findViewById(R.id.plugin_description_txt);
            mStatusText = itemView.findViewById(R.id.status_txt);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        protected void bindItem(DynamicartItem dynamicartItem) {
            super.bindItem(dynamicartItem);
            // Draws the current state right away, then registers for later updates so changes
            // redraw this view in place.
            onChange(dynamicartItem);
            dynamicartItem.setOnItemChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only statuses 5 and 7 open the package; the other listed statuses show a toast, and
            // any unlisted value does nothing.
            switch (mItem.status) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 8:
                case 6:
                case 4:
                case 9:
                    Toast.makeText(v.getContext(), "仅可打开已安装的包！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                case 7:
                    // The path is looked up again at tap time, and a missing path and a missing
                    // file each get their own toast.
                    String filePath = Dynamicart.getKernelAppPath(mItem.pluginName);
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            if (sOnItemClickListener != null) {
                                sOnItemClickListener.onOpenItemClick(v.getContext(), mItem.pluginName, mItem.route, file.getAbsolutePath());
                            }
                            // Status 7 still opens the package and then adds a warning toast.
                            if (mItem.status == 7) {
                                Toast.makeText(v.getContext(), "该插件已过期，下次启动时会被删除", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(v.getContext(), "Bug了，为啥文件没了？", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(v.getContext(), "Bug了，为啥文件路径没了？", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        @Override
        public void onChange(DynamicartItem item) {
            // Reads mItem rather than the argument; bindItem sets mItem to the same item before it
            // registers as listener.
            mPluginNameText.setText(mItem.pluginName);
            mPluginVersionText.setText(String.format(Locale.ENGLISH, "版本：%d", mItem.pluginVersion));
            mPluginDescription.setText(mItem.decription);
            // The progress bar is hidden by default and shown only for status 1; an unlisted
            // status keeps the previous status text.
            mProgressBar.setVisibility(View.INVISIBLE);
            switch (mItem.status) {
                case 0:
                    mStatusText.setText("待下载");
                    mProgressBar.setProgress(0);
                    break;
                case 1:
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Example: progress 25 shows "25%".
                    mStatusText.setText(String.format(Locale.ENGLISH, "%d%%", mItem.progress));
                    mProgressBar.setProgress(mItem.progress);
                    break;
                case 2:
                    mStatusText.setText("已下载");
                    mProgressBar.setProgress(100);
                    break;
                case 3:
                    mStatusText.setText("下载失败");
                    mProgressBar.setProgress(mItem.progress);
                    break;
                case 6:
                    mStatusText.setText("安装失败");
                    mProgressBar.setProgress(100);
                    break;
                case 4:
                    mStatusText.setText("待安装");
                    mProgressBar.setProgress(100);
                    break;
                case 5:
                    mStatusText.setText("已安装");
                    mProgressBar.setProgress(100);
                    break;
                case 9:
                    mStatusText.setText("已卸载");
                    mProgressBar.setProgress(100);
                    break;
                case 8:
                    mStatusText.setText("校验失败");
                    mProgressBar.setProgress(100);
                    break;
                case 7:
                    mStatusText.setText("已过期");
                    mProgressBar.setProgress(100);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no path exists, so the long press counts as unhandled and nothing
            // is copied.
            String filePath = Dynamicart.getKernelAppPath(mItem.pluginName);
            if (!TextUtils.isEmpty(filePath)) {
                setClipboardText(v.getContext(), "", filePath);
                Toast.makeText(v.getContext(), "已将" + mItem.pluginName + "动态包路径复制到剪贴板", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                return false;
            }
        }

        private static void setClipboardText(@NonNull Context context, CharSequence label, CharSequence text) {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(label, text);
            // If the clipboard service is unavailable, the copy is skipped without error, though
            // the caller still shows its toast.
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(clipData);
            }
        }
    }
}
