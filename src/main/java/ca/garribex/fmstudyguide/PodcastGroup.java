package ca.garribex.fmstudyguide;

import java.util.ArrayList;
import java.util.HashMap;

// ============================================================================
public class PodcastGroup
{
// Fields
	private String title = null;
	private ArrayList<Podcast> podcasts = null;

// Constructor
	/** Creates a new podcast group from the given XML metadata.
	 * @param root XML node to parse. */
	public PodcastGroup(XmlNode root, HashMap<Integer, ValueStore> podcastData)
	{
		// This list is never null, even when root is null.
		podcasts = new ArrayList<>();

		if (root != null)
		{
		// Parse the title
			XmlNode node = root.getChild("Title");

			if (node != null) {
				title = node.getText();
			}

		// Load each podcast in the group
			int i, n = root.countChildren("Podcast");

			for (i = 0; i < n; i++)
			{
				node = root.getChild("Podcast", i);

				if (node != null)
				{
				// Get the index of the podcast
					int podcastIndex = 0;
					XmlNode indexNode = node.getChild("Index");

					if (indexNode != null) {
						podcastIndex = Integer.parseInt(indexNode.getText());
					}

				// If user values have been specified, add those to the podcast
					ValueStore values = null;

					// User data is matched by podcast index. Podcasts without an entry get null
					// and start with no progress.
					if ((podcastData != null) && podcastData.containsKey(podcastIndex)) {
						values = podcastData.get(podcastIndex);
					}

				// Create and add the new podcast
					Podcast podcast = new Podcast(node, podcastIndex, values);
					podcasts.add(podcast);
				}
			}
		}
	}

// Properties (getters)
	public ArrayList<Podcast> getPodcasts() {
		return podcasts;
	}

	public String getTitle() {
		return title;
	}
}
// ============================================================================
