/*
 * Backs a group list that merges two sources: ids passed to setGroupIds are resolved through
 * GroupManager, and groups downloaded as JSON arrive through loadFromJson. Both feed sortGroups,
 * which builds one ordered list and then runs the filter with no constraint, and the filter's
 * publish step swaps in the list the rows show. A text constraint narrows that list to names
 * containing it, ignoring case. In multi-select mode each row also shows a checkbox whose state
 * comes from the selected id set, disabled on the user's own groups.
 */
package app.group2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;

import app.contact.Group;
import app.contact.GroupManager;
import app.media.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAdapter extends BaseAdapter implements Filterable {
  /**
   * Only this selectMode value adds the row checkbox and lets setSelectedIds take effect; any
   * other value gives plain rows.
   */
  private static final int SELECT_MODE_MULTI = 1;

  private LayoutInflater inflater;
  private Context context;
  private int selectMode;
  private int nameColor;
  private int summaryColor;
  /**
   * Groups resolved from setGroupIds, keyed by id; loadFromJson skips downloaded ids already held
   * here.
   */
  private Map<Long, Group> allGroups;
  private Map<Long, Group> fetchedGroups;
  /**
   * Full ordered list built by sortGroups; the filter only reads it.
   */
  private List<Group> sortedGroups;
  /**
   * List the rows show, replaced on each filter publish; index arguments of getView, getItem and
   * getGroupAt refer to it.
   */
  private List<Group> displayedGroups;
  private Set<Long> selectedIds;

  private Filter filter;

  public GroupAdapter(Context context, int selectMode) {
    this.selectMode = 0;
    this.nameColor = Color.BLACK;
    this.summaryColor = Color.GRAY;
    this.allGroups = new HashMap<Long, Group>();
    this.fetchedGroups = new HashMap<Long, Group>();
    this.sortedGroups = new ArrayList<>();
    this.displayedGroups = new ArrayList<>();
    this.selectedIds = new HashSet<>();

    this.context = context;
    this.selectMode = selectMode;
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Rebuilds sortedGroups in two runs: the setGroupIds groups sorted with the user's own first,
   * then the downloaded groups by name alone, so downloaded ones always follow. Names compare
   * upper-cased, so "alpha" and "Alpha" tie and "beta" comes after both.
   */
  private void sortGroups() {
    sortedGroups.clear();

    List<Group> segment = new ArrayList<>();
    segment.addAll(allGroups.values());
    Collections.sort(segment, new Comparator() {
      @Override
      public int compare(Object lhs, Object rhs) {
        int result = 0;
        long self = GroupManager.getInstance().getUserId();
        Group group1 = (Group)lhs;
        Group group2 = (Group)rhs;
        // Groups whose adminId equals the current user id sort ahead of the rest. Names decide
        // the order only within the same side.
        boolean owned1 = group1.adminId == self;
        boolean owned2 = group2.adminId == self;
        if (owned1 == owned2) {
          String name1 = group1.groupName.toUpperCase();
          String name2 = group2.groupName.toUpperCase();
          result = name1.compareTo(name2);
        }
        else {
          result = owned1 ? -1 : 1;
        }
        return result;
      }
    });
    sortedGroups.addAll(segment);

    segment.clear();
    segment.addAll(fetchedGroups.values());
    Collections.sort(segment, new Comparator() {
      @Override
      public int compare(Object lhs, Object rhs) {
        Group group1 = (Group)lhs;
        Group group2 = (Group)rhs;
        String name1 = group1.groupName.toUpperCase();
        String name2 = group2.groupName.toUpperCase();
        return name1.compareTo(name2);
      }
    });
    sortedGroups.addAll(segment);

    // Only this filter pass moves the new order into displayedGroups; its result is published
    // later on the UI thread, so getCount reports the old list right after this call, and any text
    // constraint in use is dropped.
    getFilter().filter(null);
  }

  public Group getGroupAt(int index) {
    return displayedGroups.get(index);
  }

  public Set<Long> getSelectedIds() {
    return this.selectedIds;
  }

  /**
   * Copies the selected ids into an array in the set's iteration order; an empty set gives an
   * empty array.
   */
  public long[] getSelectedGroupIds() {
    long[] groupIds = new long[selectedIds.size()];
    int i = 0;
    Iterator itr = selectedIds.iterator();
    while (itr.hasNext()) {
      groupIds[i++] = (long) itr.next();
    }
    return groupIds;
  }

  public void loadFromJson(JSONArray array) {
    // Each call replaces the downloaded groups wholesale; a null array leaves none, and the list
    // is still re-sorted.
    this.fetchedGroups.clear();
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          // The id is read as an int and widened to long so it matches the Long keys of allGroups;
          // a missing groupid reads as 0, and a repeated id keeps its last entry.
          long groupId = obj.optInt("groupid");
          if (!this.allGroups.containsKey(groupId)) {
            Group group = new Group();
            // The ownership sort and the own-group checkbox rule compare adminId with the user id.
            group.adminId = obj.optInt("admin_id");
            group.groupId = obj.optInt("groupid");
            group.name = AppUtils.decodeUrl(obj.optString("admin_nick"));
            group.onlineCount = obj.optInt("active_count");
            group.groupName = AppUtils.decodeUrl(obj.optString("name"));
            group.language = obj.optInt("lang");
            // Only a zoom value of exactly 1 gives true; 0, other numbers and a missing key give
            // false.
            group.zoom = (obj.optInt("zoom") == 1);
            this.fetchedGroups.put(group.groupId, group);
          }
        }
      }
    }
    sortGroups();
  }

  @Override
  public int getCount() {
    return this.displayedGroups.size();
  }

  @Override
  public Filter getFilter() {
    if (this.filter == null) {
      this.filter = new GroupFilter();
    }
    return this.filter;
  }

  @Override
  public Object getItem(int index) {
    return this.displayedGroups.get(index);
  }

  @Override
  public long getItemId(int index) {
    return this.displayedGroups.get(index).groupId;
  }

  @Override
  public View getView(int index, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // A row is inflated, wired and tagged with its holder only when no recycled view is given, so
    // colors and tint set here reach only rows inflated after setTextColors.
    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.group_row, parent, false);
      holder = new ViewHolder();
      holder.nameView = (TextView) convertView.findViewById(R.id.textGroupName);
      holder.nameView.setTextColor(this.nameColor);
      holder.summaryView = (TextView) convertView.findViewById(R.id.textGroupSummary);
      holder.summaryView.setTextColor(this.summaryColor);
      holder.flagView = (ImageView) convertView.findViewById(R.id.imageGroupFlag);
      holder.zoomView = (ImageView) convertView.findViewById(R.id.imageGroupZoom);
      holder.onlineView = (TextView) convertView.findViewById(R.id.textViewGroupOnline);
      ImageView onlineImg = (ImageView)convertView.findViewById(R.id.imageViewGroupOnline);
      onlineImg.setColorFilter(Color.WHITE);
      // selectBox is looked up only in multi mode; otherwise it stays null and the checkbox block
      // at the end of getView is skipped.
      if (this.selectMode == SELECT_MODE_MULTI) {
        holder.selectBox = convertView.findViewById(R.id.checkGroupSelected);
        holder.selectBox.setVisibility(TextView.VISIBLE);
        // setButtonTintList exists on CompoundButton only from Lollipop, so older versions tint
        // through the compat helper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          CompoundButtonCompat.setButtonTintList(holder.selectBox, ColorStateList.valueOf(this.nameColor));
        }
        else {
          holder.selectBox.setButtonTintList(ColorStateList.valueOf(this.nameColor));
        }
      }
      convertView.setTag(holder);
    }
    else {
      holder = (ViewHolder) convertView.getTag();
    }

    Group group = this.displayedGroups.get(index);
    holder.nameView.setText(group.groupName.toUpperCase());
    // The summary is the group id, plus " - " and the owner's name when known: id 42 with owner
    // "Bob" gives "42 - Bob". hideAdmin suppresses the name part.
    String summary = String.format("%s", group.groupId);
    String ownerName = null;
    if (!group.hideAdmin) {
      if (group.name != null && group.name.length() > 0) {
        ownerName = group.name;
      }
      else if (group.adminId > 0) {
        ownerName = GroupManager.getInstance().getNicknameOrUnknown(group.adminId);
      }
    }
    if (ownerName != null) summary = summary + String.format(" - %s", ownerName);
    holder.summaryView.setText(summary);
    // The flag follows the group's language code; when no country matches, resource 0 is set
    // instead of a flag.
    Country country = CountryLookup.getCountry(this.context, group.language);
    holder.flagView.setImageResource((country == null) ? 0 : country.flagRes);
    holder.zoomView.setImageResource((group.zoom) ? R.drawable.group_icon_map_zoom_enabled : R.drawable.group_icon_map_zoom_disabled);
    holder.onlineView.setText(String.format("%d", group.onlineCount));

    if (this.selectMode == SELECT_MODE_MULTI) {
      holder.selectBox.setEnabled((group.adminId != GroupManager.getInstance().getUserId())); // can't select own group
      // Checked state is re-read from selectedIds on every bind, so a recycled row never keeps
      // another group's check.
      holder.selectBox.setChecked(selectedIds.contains(group.groupId));
    }

    return convertView;
  }

  /**
   * Replaces the setGroupIds groups with those GroupManager resolves for the given ids and
   * re-sorts; a null set leaves none, and downloaded groups stay as they were.
   */
  public void setGroupIds(Set<Long> groupIds) {
    this.allGroups.clear();
    if (groupIds != null) {
      Iterator<Long> iterator = groupIds.iterator();
      while (iterator.hasNext()) {
        Long aLong = iterator.next();
        GroupManager groupManager = GroupManager.getInstance();
        long groupId = aLong.longValue();
        Group group = groupManager.findGroup(groupId);
        this.allGroups.put(groupId, group);
      }
    }
    sortGroups();
  }

  public void setSelectedIds(Set<Long> ids) {
    if (this.selectMode == SELECT_MODE_MULTI) {
      // Stores the caller's set itself, so getSelectedIds hands back that same set and later
      // changes to it show on the next bind; outside multi mode the call does nothing.
      this.selectedIds = ids;
      notifyDataSetChanged();
    }
  }

  public void setTextColors(int nameColor, int summaryColor) {
    this.nameColor = nameColor;
    this.summaryColor = summaryColor;
  }

  private class ViewHolder {
    public TextView nameView;
    public TextView summaryView;
    public ImageView flagView;
    public ImageView zoomView;
    public TextView onlineView;
    public CheckBox selectBox;
  }

  class GroupFilter extends Filter {
    GroupFilter() { }

    /**
     * Runs off the UI thread; both name and constraint are upper-cased, so "ab" finds "Cabin" and
     * "LAB", and matches keep the sorted order.
     */
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
      Filter.FilterResults results = new Filter.FilterResults();

      // if there's no string to filter with, everything is returned
      if (constraint == null || constraint.length() == 0) {
        // The results hold sortedGroups itself, so displayedGroups then shares that list with
        // sortGroups.
        results.values = sortedGroups;
        results.count = sortedGroups.size();
      }
      else {
        // otherwise, match items whose name contains the string
        List<Group> newList = new ArrayList<Group>();
        String seek = constraint.toString().toUpperCase();
        for (int i = 0; i < sortedGroups.size(); i++) {
          Group item = sortedGroups.get(i);
          if (item.groupName.toUpperCase().contains(seek)) {
            newList.add(item);
          }
        }
        results.values = newList;
        results.count = newList.size();
      }

      return results;
    }

    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
      // update the adapter and notify changes
      //noinspection unchecked
      displayedGroups = (List<Group>) results.values;
      notifyDataSetChanged();
    }
  }
}
