/*
 * Connects seven recycler item layouts to their data-binding classes. getDataBinder turns a layout
 * resource id into a local index from 1 to 7, checks that the root view's tag names that layout,
 * and constructs the matching binding. getLayoutId goes the other way, from tag string to resource
 * id. convertBrIdToString names bindable property ids 0 to 5. collectDependencies adds the mappers
 * of the base adapters and signature pad libraries.
 */
package no.qualebex.collectorpro;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.qualebex.collectorpro.databinding.RecyclerviewAttachmentGalleryItemBindingImpl;
import no.qualebex.collectorpro.databinding.RecyclerviewFileAttachmentBindingImpl;
import no.qualebex.collectorpro.databinding.RecyclerviewLookupItemBindingImpl;
import no.qualebex.collectorpro.databinding.RecyclerviewNvdbItemBindingImpl;
import no.qualebex.collectorpro.databinding.RecyclerviewObjectDbItemBindingImpl;
import no.qualebex.collectorpro.databinding.RecyclerviewRadiolistItemBindingImpl;
import no.qualebex.collectorpro.databinding.RecyclerviewTimelogPauseItemBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key. A result of 0
   * therefore means the layout is not one of these seven.
   */
  private static final int LAYOUT_RECYCLERVIEWATTACHMENTGALLERYITEM = 1;

  private static final int LAYOUT_RECYCLERVIEWFILEATTACHMENT = 2;

  private static final int LAYOUT_RECYCLERVIEWLOOKUPITEM = 3;

  private static final int LAYOUT_RECYCLERVIEWNVDBITEM = 4;

  private static final int LAYOUT_RECYCLERVIEWOBJECTDBITEM = 5;

  private static final int LAYOUT_RECYCLERVIEWRADIOLISTITEM = 6;

  private static final int LAYOUT_RECYCLERVIEWTIMELOGPAUSEITEM = 7;

  /**
   * Capacity 7 matches the seven layouts put in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_attachment_gallery_item, LAYOUT_RECYCLERVIEWATTACHMENTGALLERYITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_file_attachment, LAYOUT_RECYCLERVIEWFILEATTACHMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_lookup_item, LAYOUT_RECYCLERVIEWLOOKUPITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_nvdb_item, LAYOUT_RECYCLERVIEWNVDBITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_object_db_item, LAYOUT_RECYCLERVIEWOBJECTDBITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_radiolist_item, LAYOUT_RECYCLERVIEWRADIOLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recyclerview_timelog_pause_item, LAYOUT_RECYCLERVIEWTIMELOGPAUSEITEM);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: a layout id absent from the table yields 0, so the switch is skipped and the method
    // returns null instead of throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag decides which layout variant the view came from. A view without one cannot be
      // matched, so it fails immediately rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_RECYCLERVIEWATTACHMENTGALLERYITEM: {
          // Only the "_0" tag variant is accepted. equals on the literal returns false for a
          // non-String or differently named tag, which leads to the exception below.
          if ("layout/recyclerview_attachment_gallery_item_0".equals(tag)) {
            return new RecyclerviewAttachmentGalleryItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_attachment_gallery_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWFILEATTACHMENT: {
          if ("layout/recyclerview_file_attachment_0".equals(tag)) {
            return new RecyclerviewFileAttachmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_file_attachment is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWLOOKUPITEM: {
          if ("layout/recyclerview_lookup_item_0".equals(tag)) {
            return new RecyclerviewLookupItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_lookup_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWNVDBITEM: {
          if ("layout/recyclerview_nvdb_item_0".equals(tag)) {
            return new RecyclerviewNvdbItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_nvdb_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWOBJECTDBITEM: {
          if ("layout/recyclerview_object_db_item_0".equals(tag)) {
            return new RecyclerviewObjectDbItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_object_db_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWRADIOLISTITEM: {
          if ("layout/recyclerview_radiolist_item_0".equals(tag)) {
            return new RecyclerviewRadiolistItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_radiolist_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWTIMELOGPAUSEITEM: {
          if ("layout/recyclerview_timelog_pause_item_0".equals(tag)) {
            return new RecyclerviewTimelogPauseItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recyclerview_timelog_pause_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup. For a known layout the first view must
    // still carry a tag, but no multi-root binding is built for any of these layouts, so every
    // path ends in null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as an unrecognised tag.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/recyclerview_nvdb_item_0" returns R.layout.recyclerview_nvdb_item, and any
    // other string returns 0. The null check prevents an unboxing NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 5 return null. Id 0 maps to "_all".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 fits the two library mappers. Each call builds new mapper instances.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.github.gcacace.signaturepad.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holder class. Java initialises it on first access to sKeys, so the table is built only
   * when a name is first requested.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(6);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "attachmentFile");
      sKeys.put(2, "dataLookup");
      sKeys.put(3, "nvdbItem");
      sKeys.put(4, "objectDbItem");
      sKeys.put(5, "pauseTimeItem");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The keys must be exactly the tag strings tested in getDataBinder. Adding a layout means
     * updating this map, INTERNAL_LAYOUT_ID_LOOKUP and the switch together.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

    static {
      sKeys.put("layout/recyclerview_attachment_gallery_item_0", R.layout.recyclerview_attachment_gallery_item);
      sKeys.put("layout/recyclerview_file_attachment_0", R.layout.recyclerview_file_attachment);
      sKeys.put("layout/recyclerview_lookup_item_0", R.layout.recyclerview_lookup_item);
      sKeys.put("layout/recyclerview_nvdb_item_0", R.layout.recyclerview_nvdb_item);
      sKeys.put("layout/recyclerview_object_db_item_0", R.layout.recyclerview_object_db_item);
      sKeys.put("layout/recyclerview_radiolist_item_0", R.layout.recyclerview_radiolist_item);
      sKeys.put("layout/recyclerview_timelog_pause_item_0", R.layout.recyclerview_timelog_pause_item);
    }
  }
}
