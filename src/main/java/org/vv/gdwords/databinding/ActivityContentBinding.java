/*
 * Holds typed references to the views of layout activity_content: the root LinearLayout, the
 * record button, the play button and the ListView. inflate builds the layout and looks up each
 * view by id once, so callers use these fields instead of findViewById.
 */
package org.vv.gdwords.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

import org.vv.gdwords.R;

/**
 * View binding for layout activity_content, as Android's view binding generates it.
 */
public final class ActivityContentBinding {
  private final LinearLayout rootView;

  public final Button btnRecord;

  public final MaterialButton ibPlay;

  public final ListView lvContent;

  private ActivityContentBinding(LinearLayout rootView, Button btnRecord, MaterialButton ibPlay,
      ListView lvContent) {
    this.rootView = rootView;
    this.btnRecord = btnRecord;
    this.ibPlay = ibPlay;
    this.lvContent = lvContent;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityContentBinding inflate(LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not turned into layout parameters
    // until the view is added to a parent, for example by setContentView.
    View root = inflater.inflate(R.layout.activity_content, null, false);
    return new ActivityContentBinding((LinearLayout) root, root.findViewById(R.id.btn_record),
        root.findViewById(R.id.ib_play), root.findViewById(R.id.lv_content));
  }
}
