/*
 * Rotates advertising banners in one ImageView and supplies menu and home links from a server
 * configuration. The single instance starts with built-in defaults and requests the configuration
 * when it is constructed. A mode 7 response then replaces the banners, menu items and home item. A
 * repeating timer drives onTick, which moves to the next banner whose language list matches the
 * self user once the current banner's duration has passed. Banners are shown and clickable only
 * between attach and release.
 */
package app.advert;

import app.media.util.RepeatingTask;
import app.net.http.HttpRequestTask;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.raltevex.cbip.R;
import com.raltevex.fragment.navigationdrawer.NavigationDrawerFragment;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class AdvertManager implements View.OnClickListener, RepeatingTask.Callback, HttpRequestTask.ResponseCallback {
	public interface Listener {
	}

	private int tickCount;
	/**
	 * Index into banners of the banner shown now; attach resets it to 0 when it is out of range.
	 */
	private int currentIndex;
	private Context context;
	private Listener listener;
	private ImageView imageView;
	private Animation animation;
	private List<Advert> banners;
	private List<Advert> menuItems;
	private Advert homeItem;
	private RepeatingTask timer = RepeatingTask.create(this, 1000L);

	private static AdvertManager instance;

	public static AdvertManager getInstance() {
		if (instance == null)
			instance = new AdvertManager();
		return instance;
	}

	private Advert createLogoItem(int time) {
		Advert logo = new Advert();
		logo.type = 0;
		logo.content = R.drawable.logo;
		logo.duration = time;
		return logo;
	}

	/**
	 * Type 2 items carry only link and text, while other types get a duration (default 10) and an
	 * image URL as content. A "lang" array such as [3, 7] matches users whose country id is 3 or
	 * 7.
	 */
	private Advert parseItem(int type, JSONObject item) throws JSONException {
		Advert advert = new Advert();
		advert.type = type;
		advert.link = item.optString("link");
		if (type == 2)
			advert.text = item.optString("text");
		else {
			advert.duration = item.optInt("duration", 10);
			advert.content = item.optString("image");
		}
		JSONArray languages = item.optJSONArray("lang");
		if (languages != null) {
			for (int i = 0; i < languages.length(); i++)
				advert.languages.add(languages.getInt(i));
		}
		return advert;
	}

	/**
	 * A present menu needs "list" and "midland", and a present banner needs "list". Otherwise a
	 * JSONException is thrown, and onTextResult turns it into loadDefaults. The logo is always the
	 * first banner.
	 */
	private void parseConfig(JSONObject json) throws JSONException {
		JSONObject menu = json.optJSONObject("menu");
		menuItems.clear();
		homeItem = null;

		if (menu != null) {
			JSONArray list = menu.getJSONArray("list");
			for (int i = 0; i < list.length(); i++)
				menuItems.add(parseItem(2, list.getJSONObject(i)));

			homeItem = parseItem(2, menu.getJSONObject("midland"));
		}

		JSONObject banner = json.optJSONObject("banner");
		banners.clear();

		if (banner != null) {
			banners.add(createLogoItem(banner.optInt("logo_time", 10)));
			JSONArray list = banner.getJSONArray("list");
			for (int i = 0; i < list.length(); i++)
				banners.add(parseItem(1, list.getJSONObject(i)));

		} else {
			banners.add(createLogoItem(10));
		}

		if (banners.size() > 1) timer.start();
	}

	private AdvertManager() {
		// Create the default banner
		loadDefaults();

		// Defaults are set before the request is sent, so the getters and attach work while the
		// response is pending.
		HttpRequestTask request = new HttpRequestTask(new AppPreferences(MainApp.getInstance()).getServerUrl() + "/advertisement");
		request.setMode(7);
		request.setCallback(this);
		request.execute();
	}

	private void loadDefaults() {
		banners = new ArrayList<>();
		banners.add(createLogoItem(10));

		menuItems = new ArrayList<>();

		homeItem = new Advert();
		homeItem.link = "http://www.vendor.example";
		homeItem.text = "vendor.example";
		homeItem.type = 2;
	}

	// ADVERTISING DISPLAY

	@Override
	public void onTick() {
		tickCount++;

		// Example: with banners [logo, A, B], currentIndex 2 and B's duration 5, the fifth tick
		// wraps chosen to 0. The logo has no language entries, so it matches and is shown.
		if (banners.get(currentIndex).duration <= tickCount) {
			int chosen = (currentIndex + 1) % banners.size();
			int i;
			for (i = 0; i < banners.size(); i++) {
				if (banners.get(chosen).matchesLanguage())
					break;
				else
					chosen = (chosen + 1) % banners.size();
			}
			// No banner matches the language: keep the current one
			if (i >= banners.size())
				chosen = currentIndex;

			// When the same banner is chosen, tickCount is not reset, so the duration check passes
			// again on every later tick.
			if (chosen != currentIndex) {
				currentIndex = chosen;
				showCurrent(true);
			}
		}
	}

	/**
	 * With animation, the next banner is rendered only when the slide-out ends, so the old image
	 * stays visible during it.
	 */
	private void showCurrent(boolean animate) {
		tickCount = 0;
		if (imageView != null) {
			final Advert advert = banners.get(currentIndex);

			String.format("[ADV] Appling index %d (%d secs)", currentIndex, advert.duration);
			if (animate && animation != null) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						renderItem(advert);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				imageView.startAnimation(animation);
			} else renderItem(advert);
		}
	}

	@Override
	public void onTextResult(int mode, int responseCode, String responseText) {
		// Any other mode, a non-200 code or unparsable JSON falls through to loadDefaults.
		if (mode == 7) {
			if (responseCode == 200) {
				try { // Parse MENU & BANNER
					final JSONObject json = new JSONObject(responseText);
					parseConfig(json);
					// The listener must be a NavigationDrawerFragment, because it is cast to one
					// to refresh its links.
					if (listener != null)
						((NavigationDrawerFragment) listener).refreshLinks();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		loadDefaults();
	}

	@Override
	public void onFileResult(int mode, int responseCode, String fileName, String responseText) {
	}

	/**
	 * Drops the context and view held by the singleton; attach must be called again before banners
	 * show or clicks work.
	 */
	public void release() {
		if (imageView != null) {
			Picasso.with(context).cancelRequest(imageView);
			imageView.setOnClickListener(null);
		}
		context = null;
		imageView = null;
		timer.stop();
	}

	// GETTERS

	public Advert getMenuItem() {
		// Returns the first menu item matching the self user's language, or null when none matches
		// or there are no items.
		for (int i = 0; i < menuItems.size(); i++)
			if (menuItems.get(i).matchesLanguage())
				return menuItems.get(i);
		return null;
	}

	public Advert getHomeItem() {
		return homeItem;
	}

	// ATTACHER

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void renderItem(Advert item) {
		if (imageView != null) {
			// Type 0 content is a drawable resource id and type 1 content is an image URL string;
			// type 2 items draw nothing.
			if (item.type == 0) {
				imageView.setImageResource((Integer) item.content);

			} else if (item.type == 1) {
				new StringBuilder("[ADV] Loading image from ").append(item.content).toString();
				Picasso.with(context)
						.load(Uri.parse((String) item.content))
						.into(imageView, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Opens the current banner's link; a null or empty link does nothing, and failures are
		// printed or ignored.
		if (context != null) {
			try {
				final Advert advert = banners.get(currentIndex);
				if (advert != null && advert.link != null && advert.link.length() > 0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.link));
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch (Exception e) {}
		}
	}

	public void attach(Context context, ImageView whereToImage) {
		this.context = context;
		animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);

		imageView = whereToImage;
		imageView.setOnClickListener(this);

		if (banners.size() > 1)
			timer.start();

		if (currentIndex < banners.size())
			currentIndex = currentIndex;
		else
			currentIndex = 0;

		showCurrent(false);
	}
}
