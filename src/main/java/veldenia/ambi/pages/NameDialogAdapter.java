/*
 * Backs a dialog list in which row 0 is a name entry form and the rows after it show the given
 * labels. The view type chosen for a position decides which holder is inflated and which bind
 * method runs. Item rows get a click listener that carries the adapter position.
 */
package veldenia.ambi.pages;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class NameDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Position 0 is always TYPE_NAME and every later position is TYPE_ITEM, as getItemViewType
     * decides.
     */
    private final int TYPE_NAME = 0;
    private final int TYPE_ITEM = 1;

    private final Casa activity;
    private final CharSequence[] items;

    public NameDialogAdapter(Casa activity, CharSequence[] items) {
        this(activity, items, null);
    }

    /**
     * The listener may be null and can be set later through setListener.
     */
    public NameDialogAdapter(Casa activity, CharSequence[] items, ItemSelectListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public ItemViewHolder(View view) {
            super(view);
            // text1 is the single text view in the platform's simple_list_item_1 layout, which
            // onCreateViewHolder inflates for item rows.
            this.label = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    public static class NameViewHolder extends RecyclerView.ViewHolder {
        public EditText sceneNameField;
        public EditText buttonNameField;

        public NameViewHolder(View itemView) {
            super(itemView);
            this.sceneNameField = (EditText) itemView.findViewById(R.id.scene_name);
            this.buttonNameField = (EditText) itemView.findViewById(R.id.button_name);
        }
    }

    private void bindNameHolder(NameViewHolder holder, int position) {
        // A trailing colon is cut from the prompt so it reads as a hint. For example, "Name:"
        // becomes "Name".
        String templ = UiUtils.getString(this.activity, R.string.scenes_enterSceneName);
        if (templ.endsWith(":"))
            templ = templ.substring(0, templ.length() - 1);
        holder.sceneNameField.setHint(templ);

        // The scene name is capped at 18 characters as it is typed.
        holder.sceneNameField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(18) });
        UiUtils.styleEditText(this.activity, holder.sceneNameField);
    }

    private void bindItemHolder(ItemViewHolder holder, int position) {
        // use an offset of -1 so view 0 is the name field and then the item
        holder.label.setText(items[position - 1]);
        holder.label.setTextColor(ContextCompat.getColor(activity, R.color.dialogContentColor));

        // The click listener gets the adapter position and hands the item index, one less, on.
        holder.itemView.setOnClickListener(new PageClickListener(this, position));
    }

    ItemSelectListener listener;
    public interface ItemSelectListener {
        void onSelected(int index);
    }

    @Override
    public int getItemCount() {
        // There is one extra row for the name form. An empty items array still yields 1 row, the
        // form alone.
        return items.length + 1;
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_NAME;
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_NAME) {
            View nameLayout = inflater.inflate(R.layout.dialog_scene_name, parent, false);
            holder = new NameViewHolder(nameLayout);
        } else {
            View itemLayout = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new ItemViewHolder(itemLayout);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold only while getItemViewType and onCreateViewHolder pick types the same
        // way.
        if (getItemViewType(position) == TYPE_NAME)
            bindNameHolder((NameViewHolder)holder, position);
        else
            bindItemHolder((ItemViewHolder)holder, position);
    }
}
