/*
 * Base list adapter that relays URL clicks from icon views to the listener given to
 * setIconListener, dropping them while none is set; other argument types are ignored.
 */
package app.group2;

import android.widget.BaseAdapter;

import com.raltevex.widget.IconView;

public abstract class ForwardingIconAdapter extends BaseAdapter implements IconView.OnUrlClickListener {
  protected IconView.OnUrlClickListener iconListener;

  public void setIconListener(Object listener) {
    if (listener instanceof IconView.OnUrlClickListener) {
      this.iconListener = (IconView.OnUrlClickListener) listener;
    }
  }

  @Override
  public void onUrlClick(String url) {
    if (this.iconListener != null) {
      this.iconListener.onUrlClick(url);
    }
  }
}
