/*
 * Supplies an expandable list from group titles and, for each group, a list of text lines. Both
 * are held as ArrayLists indexed by group position. setInflater must be called before the list
 * asks for any view, because rows are inflated on demand and reused through convertView. Items are
 * shown but never selected: getChild and getGroup return null, all ids are 0 and not stable, and
 * no child is selectable.
 */
package app.mivara;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class CardListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private ArrayList childLists;
    private ArrayList groupTitles;
    /**
     * Holds the list of the group last drawn by getChildView; it is reassigned on every call.
     */
    private ArrayList currentChildren;
    
    public CardListAdapter(ArrayList groupTitles, ArrayList childLists) {
        this.groupTitles = groupTitles;
        this.childLists = childLists;
    }
    
    public final void setInflater(LayoutInflater layoutInflater) {
        inflater = layoutInflater;
    }

    public final Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    public final long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each child entry is cast to CharSequence, so childLists must hold ArrayLists of strings
        // or other CharSequences.
        currentChildren = (ArrayList) childLists.get(groupPosition);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.child_item, null);
        }
        ((TextView) convertView.findViewById(R.id.child_data)).setText((CharSequence) currentChildren.get(childPosition));

        return convertView;
    }

    public final int getChildrenCount(int groupPosition) {
        // The group count comes from groupTitles, but children come from childLists at the same
        // position. childLists therefore needs at least as many entries as groupTitles.
        return ((ArrayList) childLists.get(groupPosition)).size();
    }

    public final Object getGroup(int groupPosition) {
        return null;
    }

    public final int getGroupCount() {
        return groupTitles.size();
    }

    public final long getGroupId(int groupPosition) {
        return 0;
    }

    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A view is inflated only when no recycled one is offered, and then the title is set
            // on either kind.
            convertView = inflater.inflate(R.layout.group_item, null);
        }

        ((TextView) convertView.findViewById(R.id.group_title)).setText((CharSequence) groupTitles.get(groupPosition));

        return convertView;
    }

    public final boolean hasStableIds() {
        return false;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public final void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    public final void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }
}
