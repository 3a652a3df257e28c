package rpl.android.smartcard.metadata.cscs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.interfaces.ICardInfo;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.IQualificationData;

/**
 * A CSCS card: the CSCS applet (XML data store 0, photo in data store 1) and the "SkillGuard for
 * CSCS" applet (XML data store 0).
 */
public class CSCSMetadata implements IMetadata {

	/**
	 * Fixed AID of the primary applet; the secondary applet's AID comes from the constructor.
	 */
	private static final byte[] CSCS_AID = { (byte) 0xa0, 0x00, 0x00, 0x03, 0x75, 0x00, 0x01, 0x00, 0x02, 0x01 };

	private final Section primary = new Section();
	/**
	 * The same list is returned to every caller, so changes made by a caller show here.
	 */
	private final List<Section> secondary = new ArrayList<Section>();

	public CSCSMetadata(byte[] skillGuardForCscsAid) {
		primary.aid = CSCS_AID;
		primary.title = "CSCS";
		// XML store 0 and image store 1 are read in that order into xmlRecords and imageRecords.
		primary.xmlDataStores = new byte[] { 0 };
		primary.imageDataStores = new byte[] { 1 };

		Section skillGuard = new Section();
		skillGuard.aid = skillGuardForCscsAid;
		skillGuard.title = "SkillGuard for CSCS";
		skillGuard.xmlDataStores = new byte[] { 0 };
		secondary.add(skillGuard);
	}

	/** The primary applet's selection decides (see ReadCardTask). */
	@Override
	public boolean CanReadCard(byte[] atr) {
		// Accepts every ATR.
		return true;
	}

	@Override
	public Section PrimaryAppletMetadata() {
		return primary;
	}

	@Override
	public List<Section> SecondaryAppletMetadata() {
		return secondary;
	}

	@Override
	public Section ThirdPartyAppletMetadata() {
		// No third-party section is defined for this card type.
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
