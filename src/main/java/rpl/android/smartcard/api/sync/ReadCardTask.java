/*
 * Reads a card over NFC into a Node and picks the metadata that says which applets to read. It
 * reuses the session from the parameters or builds one from the intent's tag. It then connects if
 * needed, resets, reads card info and, only if the reset succeeded, selects, authenticates and
 * reads the primary applet, each secondary applet and each third-party applet, in that order. The
 * metadata used and the card data go into the result, and a CardException turns the whole result
 * into null.
 */
package rpl.android.smartcard.api.sync;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.util.ArrayList;
import java.util.List;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.FileInfo;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Section;
import rpl.android.smartcard.interfaces.IMetadata;

/**
 * Reads a card and returns its data.
 * 
 */
public class ReadCardTask
{

	public ReadCardTask()
	{
	}

	public ReadCardTaskResult execute(ReadCardTaskParams... params)
	{
		Intent intent = params[0].intent;
		IMetadata configuredCardType = params[0].metadata;
		List<IMetadata> cardTypeCollection = params[0].metadataCollection;
		ReadCardTaskResult result = new ReadCardTaskResult();

        // A session passed in is reused; only when it is null is one built from the intent's tag,
        // so the intent is needed only in that case.
        SmartCardSession session = params[0].session;

        if (session == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            IsoDep isoDep = IsoDep.get(tag);
            session = new SmartCardSession(isoDep);
        }

		try
		{
			// connect to the card
			if (!session.checkConnected())
				session.connect();

			// reset card
			boolean resetOk = session.resetCard();

			// read card info
			session.readCardInfo();

			// basic card details
			Node card = new Node();
			card.serialNumber = session.getSerialNumber();
			card.historicalBytes = session.getHistoricalBytes();
			card.lastUpdated = session.getLastUpdated();

			// When the reset fails, the result comes back non-null but with neither Metadata nor
			// CardData set.
			if (resetOk)
			{
				// work out what the card is
				if (configuredCardType == null)
				{
					// loop through metadata and pick the first one
					// whose primary applet can be selected
					if (cardTypeCollection == null)
						throw new CardException("No card types configured");

					// The order of the collection decides the match: the first type whose primary
					// applet selects is used, and types with no primary applet are skipped.
					for (IMetadata m : cardTypeCollection)
					{
						if (m.PrimaryAppletMetadata() == null)
							continue;// no primary applet configured
						if (session.selectApplet(m.PrimaryAppletMetadata()))
						{
							configuredCardType = m;
							break;
						}
					}
				}

				// if no metadata found throw exception
				if (configuredCardType == null)
					throw new CardException("Unrecognised card type");
				// set result metadata
				result.Metadata = configuredCardType;

				// instruct session what data to read, using configured
				// metadata
				FileInfo fileinfo = null;
				// An applet that fails to select or authenticate is left out without an exception,
				// so primaryApplet is then never assigned on the new Node.
				if (configuredCardType.PrimaryAppletMetadata() != null)
				{
					// select applet
					if (session.selectApplet(configuredCardType.PrimaryAppletMetadata()))
					{
						// authenticate
						if (session.authenticate(configuredCardType.PrimaryAppletMetadata()))
						{
							// read data
							fileinfo = session.readCardData(configuredCardType.PrimaryAppletMetadata());
							fileinfo.aid = configuredCardType.PrimaryAppletMetadata().aid;
							card.primaryApplet = fileinfo;
						}
					}

				}
				if (configuredCardType.SecondaryAppletMetadata() != null)
				{
					card.secondaryApplets = new ArrayList<FileInfo>();
					for (Section s : configuredCardType.SecondaryAppletMetadata())
					{
						// select applet
						if (session.selectApplet(s))
						{
							// authenticate
							if (session.authenticate(s))
							{
								// read data
								fileinfo = session.readCardData(s);
								fileinfo.aid = s.aid;
								card.secondaryApplets.add(fileinfo);
							}
						}
					}
				}
				if (configuredCardType.ThirdPartyAppletMetadata() != null)
				{
					card.thirdPartyApplets = new ArrayList<FileInfo>();
					FileInfo fi;
					// select3rdPartyApplet is called again after each pass and the loop ends when
					// it returns false; each applet that authenticates is read and given the
					// metadata's aid as its manufacturerKey.
					boolean hasMoreApplets = session.select3rdPartyApplet(configuredCardType.ThirdPartyAppletMetadata());
					while (hasMoreApplets)
					{
						if (session.authenticate(configuredCardType.ThirdPartyAppletMetadata()))
						{
							fi = session.readCardData(configuredCardType.ThirdPartyAppletMetadata());
							fi.manufacturerKey = configuredCardType.ThirdPartyAppletMetadata().aid;
							card.thirdPartyApplets.add(fi);
						}
						hasMoreApplets = session.select3rdPartyApplet(configuredCardType.ThirdPartyAppletMetadata());
					}

				}

				// set result card data
				result.CardData = card;
			}

		}
		catch (CardException ex)
		{
			// Only CardException is caught here; any other exception from the session propagates
			// to the caller.
			result = null;
		}

		return result;
	}

}
