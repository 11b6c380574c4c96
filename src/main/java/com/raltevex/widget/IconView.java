/*
 * Round-cornered user image: the inner ImageView gets a Picasso load from the ImageUtils.usersUrl
 * template, and a mask ImageView on top gets a bitmap filled with the background color with a
 * rounded rectangle cleared out, so only the corners cover the image. The loaded flag, set by
 * setBitmap and ImageLoadCallback and cleared when an empty name has no placeholder, decides
 * whether the mask shows and whether clicks pass the image name on. The mask is built once, from
 * the mask view's size, at the first draw while loaded.
 */
package com.raltevex.widget;

import app.media.util.AppUtils;
import app.media.util.ImageUtils;
import app.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltevex.cbip.R;

public class IconView extends RelativeLayout
{
	protected final ImageView imageView;
	private final ImageView maskView;
	private OnUrlClickListener listener;
	private Context context;
	boolean loaded;
	private String imageName;
	private Paint paint;
	private int cornerRadius;
	private int backgroundColor;
	private Bitmap maskBitmap;
	private int placeholderRes;

	public IconView(final Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		this.context = context;
		setCornerRadiusDp(12);
		LayoutInflater.from(context).inflate(R.layout.user_icon, this);
		this.imageView = findViewById(R.id.imageViewUserIcon);
		this.maskView = findViewById(R.id.imageViewUserIconMask);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0x00000000);
		// CLEAR mode makes every shape drawn with this paint erase pixels to transparent, whatever
		// the paint's color.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( listener != null )
				{
					if ( loaded && imageName != null )
					{
						listener.onUrlClick(imageName);
					}
				}
			}
		});
	}

	final void drawMask()
	{
		if ( loaded )
		{
			// Built only once, so later changes to size, corner radius or background color do not
			// reach an existing mask.
			if ( maskBitmap == null )
			{
				int width = maskView.getWidth();
				int height = maskView.getHeight();

				// Before layout the mask view has zero size, so the mask stays null and the next
				// dispatchDraw tries again.
				if ( width > 0 && height > 0 )
				{
					maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(maskBitmap);
					canvas.drawColor(backgroundColor);

					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
					{
						canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, paint);
					}
					else
					{
						// Without drawRoundRect, three rectangles and four corner circles clear
						// the same shape. E.g. width 100, radius 24: the middle band spans x 24 to
						// 76 over the full height, the side bands fill x 0 to 24 and 76 to 100
						// between y 24 and bottom minus 24, and circles centred 24 px in from each
						// corner round them off.
						int right = width;
						int bottom = height;
						canvas.drawRect(0, cornerRadius, cornerRadius, bottom - cornerRadius, paint);
						canvas.drawRect(right - cornerRadius, cornerRadius, right, bottom - cornerRadius, paint);
						canvas.drawRect(cornerRadius, 0, right - cornerRadius, bottom, paint);
						canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius, paint);
						canvas.drawCircle(right - cornerRadius, cornerRadius, cornerRadius, paint);
						canvas.drawCircle(cornerRadius, bottom - cornerRadius, cornerRadius, paint);
						canvas.drawCircle(right - cornerRadius, bottom - cornerRadius, cornerRadius, paint);
					}
				}
			}

			maskView.setImageBitmap(maskBitmap);
		}
		else
		{
			maskView.setImageBitmap(null);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Runs after the children draw, so the mask is reapplied on every draw pass.
		drawMask();
	}

	public void setOnUrlClickListener(OnUrlClickListener listener)
	{
		this.listener = listener;
	}

	public void setCornerRadiusDp(int cornerRadius)
	{
		this.cornerRadius = AppUtils.dpToPx(cornerRadius);
	}

	public void setBitmap(Bitmap bitmap)
	{
		loaded = true;
		imageView.setImageBitmap(bitmap);
	}

	public void setIconBackgroundColor(int color)
	{
		this.backgroundColor = color;
	}

	public void setPlaceholder(int res)
	{
		placeholderRes = res;
		imageView.setImageResource(res);
	}

	public void loadImage(String imgName, boolean highQuality)
	{
		String usersUrl = ImageUtils.usersUrl;
		if ( usersUrl != null )
		{
			imageName = imgName;
			// A null or empty name cancels any pending Picasso load into the image view, then
			// shows the placeholder if one was set, or else clears the image and marks it not
			// loaded.
			if ( imgName == null || imgName.length() <= 0 )
			{
				Picasso.with(context).cancelRequest(imageView);
				if ( placeholderRes > 0 )
				{
					setPlaceholder(placeholderRes);
				}
				else
				{
					imageView.setImageBitmap(null);
					loaded = false;
				}
			}
			else
			{
				// The image name fills the format specifier in the users URL template.
				String url = String.format(usersUrl, imgName);
				if ( highQuality )
				{
					url = StringUtils.appendQuery(url, "?hq=true");
				}

				RequestCreator request = Picasso.with(context).load(url);
				if ( placeholderRes > 0 )
				{
					request.placeholder(placeholderRes);
				}

				request.into(imageView, new ImageLoadCallback(this));
			}
		}
	}

	public interface OnUrlClickListener
	{
		void onUrlClick(String url);
	}
}
