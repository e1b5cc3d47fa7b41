/*
 * Expandable-list adapter for a product's blocks. Each block is a group whose title row shows a
 * plus or minus indicator, with exactly one child that renders the block content as HTML. setData
 * and setContext must both be called before the list asks for counts or views; the inflater is
 * built lazily from that context.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.product.BlockRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

/**
 * Адаптер аккордиона блоков продукта
 */

public class BlocksAdapter extends BaseExpandableListAdapter {

    private ProductRealm product;
    private LayoutInflater inflater = null;
    /**
     * Used only to create the inflater; it must be set before the first view is requested.
     */
    private Context context;

    public BlocksAdapter setData(ProductRealm product) {
        this.product = product;
        return this;
    }

    public BlocksAdapter setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Created once, so a later setContext call does not change the inflater already in use.
     */
    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    @Override
    public int getGroupCount() {
        // The product itself must be set; a null block list counts as zero groups.
        return product.getBlocks() != null ? product.getBlocks().size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, which shows its block's content.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return product.getBlocks().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        BlockRealm blockRealm = product.getBlocks().get(groupPosition);
        return blockRealm.getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        BlockRealm blockRealm = product.getBlocks().get(groupPosition);
        // Group ids come from the block's hashCode; hasStableIds reports false, so the list does
        // not rely on them.
        return blockRealm.hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BlockRealm item = product.getBlocks().get(groupPosition);

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_block, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.block_name);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.is_expanded_indicator);
        View bottomSeparator = convertView.findViewById(R.id.bottom_separator);

        // Expanded groups show a minus and a white separator; collapsed groups show a plus and a
        // light gray one.
        indicator.setImageResource((isExpanded) ? R.drawable.minus : R.drawable.plus);
        bottomSeparator.setBackgroundColor(Color.parseColor((isExpanded) ? "#FFFFFF" : "#efefef"));
        title.setText(item.getName());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BlockRealm item = product.getBlocks().get(groupPosition);
        // The child view is inflated again on every call; convertView is not reused.
        TextView content = (TextView) getInflater().inflate(R.layout.item_block_content, parent, false);
        // Content is parsed as HTML, so its tags show up as formatting rather than as text.
        content.setText(Html.fromHtml(item.getContent()));
        return content;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Content rows cannot be selected, so tapping the text does nothing.
        return false;
    }
}
