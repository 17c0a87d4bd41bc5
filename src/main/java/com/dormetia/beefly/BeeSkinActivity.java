/*
 * Shows every skin in a grid and lets the player pick one or buy it with honey. A tap goes to
 * onSkinClicked, which either selects an unlocked skin or opens SkinUnlockDialog with the current
 * honey total. The dialog's callback subtracts the price, unlocks and selects the skin, then
 * refreshes the grid and the honey label. Unlock and selection state live in BeeSkinManager and
 * honey in LevelManager, so getView rereads them each time a cell is drawn.
 */
package com.dormetia.beefly;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 蜜蜂皮肤选择：已解锁的点一下即选中，未解锁的弹出兑换窗口
 */
public class BeeSkinActivity extends Activity {

    private LevelManager levelManager;
    private TextView tvHoney;
    private SkinAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bee_skin);

        levelManager = new LevelManager(this);
        tvHoney = findViewById(R.id.tv_honey);
        GridView gridView = findViewById(R.id.gv_skins);
        adapter = new SkinAdapter();
        gridView.setAdapter(adapter);
        // position indexes BeeSkinManager.getSkins(), the same list the adapter shows, so the
        // tapped cell and the skin match.
        gridView.setOnItemClickListener((parent, view, position, id) ->
                onSkinClicked(BeeSkinManager.getSkins().get(position)));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        updateHoneyDisplay();
    }

    private void onSkinClicked(BeeSkin skin) {
        // Free skins always pass this check, so tapping one only changes the selection.
        if (BeeSkinManager.isUnlocked(this, skin)) {
            BeeSkinManager.selectSkin(this, skin);
            adapter.notifyDataSetChanged();
            return;
        }
        // 兑换：扣除蜂蜜，解锁并选中
        new SkinUnlockDialog(this, skin, levelManager.getTotalHoney(), () -> {
            // Saves the fresh total minus the price; for example, 25 honey and a price of 10 saves
            // 15.
            levelManager.saveTotalHoney(levelManager.getTotalHoney() - skin.getPrice());
            BeeSkinManager.unlockSkin(this, skin);
            BeeSkinManager.selectSkin(this, skin);
            // Redraws the cells so the lock line and the selected background move to their new
            // state.
            adapter.notifyDataSetChanged();
            updateHoneyDisplay();
        }).show();
    }

    private void updateHoneyDisplay() {
        tvHoney.setText("\uD83C\uDF6F " + levelManager.getTotalHoney());
    }

    /**
     * Builds each grid cell once and then reuses it, reading the skin at the same position of the
     * shared list.
     */
    private class SkinAdapter extends BaseAdapter {
        private final List<BeeSkin> skins = BeeSkinManager.getSkins();

        @Override
        public int getCount() { return skins.size(); }

        @Override
        public BeeSkin getItem(int pos) { return skins.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A recycled cell is always one this adapter built, with the image at child 0 and the
            // name at child 1; the binding below relies on that order.
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                // 8 dp in pixels; the image is six times that, 48 dp square. At density 3 this
                // gives 24 px of padding and a 144 px image.
                int pad = (int) (8 * getResources().getDisplayMetrics().density);
                cell = new LinearLayout(BeeSkinActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(pad, pad, pad, pad);
                ImageView image = new ImageView(BeeSkinActivity.this);
                cell.addView(image, new LinearLayout.LayoutParams(pad * 6, pad * 6));
                TextView name = new TextView(BeeSkinActivity.this);
                name.setGravity(Gravity.CENTER);
                name.setTextColor(0xFF5D4E00);
                cell.addView(name);
            }

            BeeSkin skin = skins.get(pos);
            ((ImageView) cell.getChildAt(0)).setImageResource(skin.getIdleResId());
            String label = skin.getDisplayName();
            // Locked skins get a second line showing the price.
            if (!BeeSkinManager.isUnlocked(BeeSkinActivity.this, skin)) {
                label += "\n\uD83D\uDD12 \uD83C\uDF6F " + skin.getPrice();
            }
            ((TextView) cell.getChildAt(1)).setText(label);
            // Compared by identity, which works because getSelectedSkin returns an element of the
            // same list.
            boolean selected = BeeSkinManager.getSelectedSkin(BeeSkinActivity.this) == skin;
            // 0 clears the background, so a reused cell that was selected earlier loses its
            // highlight.
            cell.setBackgroundResource(selected ? R.drawable.bg_skin_selected : 0);
            return cell;
        }
    }
}
