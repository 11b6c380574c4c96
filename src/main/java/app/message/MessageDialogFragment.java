/*
 * Shows one server message as a modal dialog with optional title, body, image and link, built from
 * a message and image bytes that newInstance puts in the fragment arguments and onCreate reads
 * back. onAttach takes the hosting activity as close listener when it implements OnCloseListener;
 * the close button then removes the message from MessageManager and leaves closing to that
 * listener, and without one it just dismisses the dialog. Back and outside touches don't cancel
 * the dialog, so that button is the way out.
 */
package app.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;
import com.raltevex.widget.MaxHeightRelativeLayout;

public class MessageDialogFragment extends DialogFragment {
  private ServerMessage message;
  private byte[] imageBytes;
  private TextView titleView;
  private TextView bodyView;
  private ImageView imageView;
  private TextView linkView;
  private TextView closeButton;
  private OnCloseListener listener;

  public interface OnCloseListener {
    void onClose();
  }

  /**
   * Passing the data as arguments lets it survive when the system recreates the fragment;
   * imageBytes may be null for a message without a picture.
   */
  public static MessageDialogFragment newInstance(ServerMessage message, byte[] imageBytes) {
    MessageDialogFragment fragment = new MessageDialogFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("message", message);
    arguments.putByteArray("image", imageBytes);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof OnCloseListener) {
      this.listener = (OnCloseListener) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    this.message = (ServerMessage)arguments.getSerializable("message");
    this.imageBytes = arguments.getByteArray("image");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_message, null);
    builder.setView(dialogView);

    this.titleView = dialogView.findViewById(R.id.textViewMessageTitle);
    this.bodyView = dialogView.findViewById(R.id.textViewMessageBody);
    this.bodyView.setMovementMethod(new ScrollingMovementMethod());
    this.imageView = dialogView.findViewById(R.id.imageViewMessageImage);
    this.linkView = dialogView.findViewById(R.id.textViewMessageLink);
    this.closeButton = dialogView.findViewById(R.id.textViewCloseButton);

    boolean hasTitle = true;
    final String title = this.message.title;
    if (title != null && title.length() > 0) {
      this.titleView.setVisibility(TextView.VISIBLE);
      this.titleView.setText(title);
    }
    else hasTitle = false;

    boolean hasUrl = true;
    final String url = this.message.url;
    if (url != null && url.length() > 0) {
      // With no urlAction text the link view keeps the text its layout gives it.
      if (this.message.urlAction != null && this.message.urlAction.length() > 0) {
        this.linkView.setText(this.message.urlAction);
      }
      this.linkView.setVisibility(TextView.VISIBLE);
      this.linkView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Any failure opening the URL, such as no app able to view it, is swallowed and the
          // dialog stays open.
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
          }
          catch (Exception e) {
          }
        }
      });
    }
    else hasUrl = false;

    MaxHeightRelativeLayout contentLayout = dialogView.findViewById(R.id.layoutContent);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // The content area is capped at a share of the screen height in dp: 70%, less 8 points with a
    // title and 5 with a link. A 1000 px screen at density 2.5 is 400 dp, giving 280 with neither
    // and about 228 with both.
    float maxHeightPerc = 0.7f;
    if (hasTitle) maxHeightPerc -= 0.08;
    if (hasUrl) maxHeightPerc -= 0.05;
    contentLayout.setMaxHeight((int) ((int) (displayMetrics.heightPixels / displayMetrics.density) * maxHeightPerc));

    String text = this.message.text;
    if (text != null && text.length() > 0) {
      this.bodyView.setVisibility(TextView.VISIBLE);
      this.bodyView.setText(text);
    }

    Bitmap image = null;
    if (this.imageBytes != null) {
      image = BitmapFactory.decodeByteArray(this.imageBytes, 0, this.imageBytes.length);
      this.imageView.setVisibility(ImageView.VISIBLE);
      this.imageView.setImageBitmap(image);
    }

    this.closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Only the listener path removes the message, so a dialog dismissed without a listener
        // leaves it pending in MessageManager.
        if (listener != null) {
          MessageManager.getInstance().removeMessage(message);
          listener.onClose();
        }
        else {
          dismiss();
        }
      }
    });

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // Replaces the window background each time the dialog is shown.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        AlertDialog d = (AlertDialog) dialog;
        d.getWindow().setBackgroundDrawableResource(R.drawable.dm_spot_background);
      }
    });

    setCancelable(false);

    return dialog;
  }
}
