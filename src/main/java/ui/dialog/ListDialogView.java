/*
 * Dialog content that shows ListItems in a vertical RecyclerView from the dialog_list layout.
 * onBind stores the dialog and attaches a LinearLayoutManager and an ItemAdapter over the items
 * list; the adapter's row handlers pass that stored dialog, the position and the item to
 * onItemClick or onItemLongClick, which subclasses supply. Each row hides whichever of icon, title
 * and description is null.
 */
package ui.dialog;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.zenrozo.dialog.R;

import java.util.List;

public abstract class ListDialogView extends BaseDialogView {
    /**
     * Read by the adapter on every count and bind, so the rows follow whatever this list holds at
     * those times.
     */
    public List<ListItem> items;
    /**
     * Set in onBind, before any row can be clicked, so the handlers receive the dialog that create
     * built.
     */
    public CustomDialog dialog;
    public ListDialogView(List<ListItem> items){
        super(R.layout.dialog_list);
        this.items = items;
    }

    @Override
    public void onBind(CustomDialog dialog, View view){
        RecyclerView recycler = view.findViewById(R.id.recycler);
        this.dialog = dialog;
        LinearLayoutManager manager = new LinearLayoutManager(view.getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(new ItemAdapter());
    }

    public abstract void onItemClick(CustomDialog dialog, int position, ListItem item);

    /**
     * 是否需要长按事件，子类根据需要重写
     * @param dialog CustomDialog
     * @param position 点击位置
     * @param item 点击项
     */
    public void onItemLongClick(CustomDialog dialog, int position, ListItem item){

    }

    public static class ListItem {
        public Bitmap icon;
        public String title;
        public String description;

        public ListItem(){

        }

        public ListItem(Bitmap icon, String title, String description){
            this.icon = icon;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Inner class so it can read the outer items, dialog and click callbacks directly.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ListDialogView.ItemAdapter.ItemViewHolder>{

        @Override
        public ListDialogView.ItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated against the list, so the item's root layout params are kept.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListDialogView.ItemAdapter.ItemViewHolder itemViewHolder, final int position) {
            ListItem item = items.get(position);
            // position is the one at bind time.
            itemViewHolder.itemView.setOnClickListener(v -> {
                onItemClick(dialog, position, item);
            });
            // Returning true consumes the long press, so no click follows even when
            // onItemLongClick does nothing.
            itemViewHolder.itemView.setOnLongClickListener(v -> {
                onItemLongClick(dialog, position, item);
                return true;
            });
            if(null != item.icon){
                itemViewHolder.icon.setVisibility(View.VISIBLE);
                itemViewHolder.icon.setImageBitmap(item.icon);
            }else{
                // A row without an icon gets padding of 5 pixels left and right and 45 top and
                // bottom.
                itemViewHolder.itemView.setPadding(5,45,5,45);
                itemViewHolder.icon.setVisibility(View.GONE);
            }
            // Title and description set visibility in both branches, so a recycled row does not
            // keep the previous item's state.
            if(null != item.title){
                itemViewHolder.title.setVisibility(View.VISIBLE);
                itemViewHolder.title.setText(item.title);
            }else
                itemViewHolder.title.setVisibility(View.GONE);
            if(null != item.description){
                itemViewHolder.description.setVisibility(View.VISIBLE);
                itemViewHolder.description.setText(item.description);
            }else
                itemViewHolder.description.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Finds the three row views once per holder instead of on every bind.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView title, description;

            public ItemViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);
            }
        }
    }
}
