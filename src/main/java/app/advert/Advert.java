package app.advert;

import app.contact.Contact;
import app.contact.GroupManager;

import java.util.ArrayList;
import java.util.List;

public class Advert {
	int type;
	int duration = 10;
	Object content;
	List<Integer> languages = new ArrayList<>();
	public String link;
	public String text;

	/**
	 * An empty list matches every user. Otherwise the self user's country id must equal a listed
	 * value, and a missing self user never matches.
	 */
	public boolean matchesLanguage() {
		if (languages.size() == 0)
			return true;

		Contact user = GroupManager.getInstance().getSelfUser();
		if (user != null) {
			int current = user.getCountryId();
			for (int i = 0; i < languages.size(); i++)
				if (languages.get(i) == current)
					return true;
		}
		return false;
	}
}
