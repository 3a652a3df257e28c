package rpl.torlezo.smartcard;

import java.util.HashMap;
import java.util.List;

import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.interfaces.ICardInfo;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.IQualificationData;

/**
 * A SkillGuard card: one applet, opened with the given keys, holding the XML (data store 2) and
 * the competences (data store 3) as records and the photo (data store 0) as keys.
 */
public class SkillGuardMetadata implements IMetadata {

	private final Section primary = new Section();

	public SkillGuardMetadata(byte[] aid, byte[] sessionKey, byte[] macKey) {
		primary.aid = aid;
		primary.title = "SkillGuard";
		// The session key serves as the primary section's encryption key.
		primary.encKey = sessionKey;
		primary.macKey = macKey;
		// Data stores 2 and 3 are read as XML records and store 0 as the image; the order follows
		// the section's arrays.
		primary.xmlDataStores = new byte[] { 2, 3 };
		primary.imageDataStores = new byte[] { 0 };
	}

	/** The primary applet's selection decides (see ReadCardTask). */
	@Override
	public boolean CanReadCard(byte[] atr) {
		return true;
	}

	@Override
	public Section PrimaryAppletMetadata() {
		return primary;
	}

	@Override
	public List<Section> SecondaryAppletMetadata() {
		// No secondary or third-party applets: callers get null rather than an empty list.
		return null;
	}

	@Override
	public Section ThirdPartyAppletMetadata() {
		return null;
	}

	// No caller in the app reads qualifications, render data or card info from the metadata.
	@Override
	public List<IQualificationData> GetQualificationData(Node data) {
		return null;
	}

	@Override
	public HashMap<String, String> GetRenderData(Node data) {
		return null;
	}

	@Override
	public ICardInfo GetCardInfo(Node data) {
		return null;
	}
}
