/*
 * Typed references for layout dialog_security_privacy_protocol: a ScrollView root holding the
 * TextView with id tv. inflate looks that view up once, so callers set its text through the field.
 */
package org.vv.gdwords.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.vv.gdwords.R;

/**
 * View binding for layout dialog_security_privacy_protocol, as Android's view binding generates it.
 */
public final class DialogSecurityPrivacyProtocolBinding {
  private final ScrollView rootView;

  public final TextView tv;

  private DialogSecurityPrivacyProtocolBinding(ScrollView rootView, TextView tv) {
    this.rootView = rootView;
    this.tv = tv;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static DialogSecurityPrivacyProtocolBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // A given parent supplies the layout parameters; attaching is left to the attachToParent check
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_security_privacy_protocol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new DialogSecurityPrivacyProtocolBinding((ScrollView) root, root.findViewById(R.id.tv));
  }
}
