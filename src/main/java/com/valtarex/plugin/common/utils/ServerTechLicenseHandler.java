package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.controller.ParserGateway;
import com.mindbright.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class to manage the license configuration of any connected Servertech
 * PDUs. Frees licenses of ports that are no longer detected and allocates
 * licenses for detected ports if available.
 */
public class  ServerTechLicenseHandler {

	private static final Long ZERO_OID = new Long(0);
	private static final String POWER_LICENSE_PATH = "dsview.powerLicense";
	private static final String APPLIANCE_PUB_KEY = "pubkey";
	private static final String detectedServertechPorts = "detectedPorts";
	private static final String licensedPorts = "licensedPorts";
	private static final Logger logger = Logger
			.getLogger(ServerTechLicenseHandler.class.getName());

	private ServerTechLicenseHandler() {
	}

	/**
	 * Entry method for handling servertech licenses
	 * @param unitMap - unit which was targeted with the rest api
	 */
	public static final void handleServertechLicense(Map unitMap) {
		if (unitMap == null || unitMap.get("AvctOid") == null
				|| ZERO_OID.equals(unitMap.get("AvctOid"))) {
			return;
		}
		Map applianceLicenseInfo = null;
		try {
			applianceLicenseInfo = ParserGateway.actionOnFields(unitMap,
					POWER_LICENSE_PATH, null, new HashMap(), "get",
					new HashMap());
		} catch (DSViewException e) {
			logger.log(Level.SEVERE, "Servertech Licensing failed", e);
			applianceLicenseInfo = null;
		}
		if (applianceLicenseInfo != null) {
			applianceLicenseInfo = (Map) applianceLicenseInfo.get("powerForm");
			String serverTechPorts = (String) applianceLicenseInfo
					.get(detectedServertechPorts);
			String lPorts = (String) applianceLicenseInfo.get(licensedPorts);
			String appliancePubkey = (String) applianceLicenseInfo
					.get(APPLIANCE_PUB_KEY);
			com.valtarex.plugin.common.LicenseFacade lfacade = com.valtarex.plugin.common.LicenseFacade.getInstance();
			try {
				logger.info("detectedServertechPorts ==>" + serverTechPorts);
				logger.info(" licensedPorts ==>" + lPorts);
				if (null != serverTechPorts) {
					// copy list of detected ports
					Set<String> detectedPortsSet = new TreeSet<String>();
					String[] detectedPortsArray = serverTechPorts.trim().split("\\s++");
					for(String port:detectedPortsArray){
						if(port.length()!=0){
							detectedPortsSet.add(port);
						}
					}
					
					// populate the licensed ports set
					String[] lPortsArray = lPorts == null ? new String[0] : lPorts.trim().split("\\s++");
					Set<String> portsLicensed = new TreeSet<String>();
					int additionalLicensesToBeReleased = 0;

					for (String port : lPortsArray) {
						if (port.length() > 0) {
							if (detectedPortsSet.remove(port)) {
								portsLicensed.add(port);
							} else {
								additionalLicensesToBeReleased++;
							}
						}
					}
					
					// find number of ports left
					int portsRequiredLicense = detectedPortsSet.size();

					// get the licensing information for this type
					Map licenseInfo = lfacade
							.getLicenseInfo("avctLicenseTypePower");

					// continue only id the total license is > 0 and we have
					// ports that require license and some that needs to be
					// removed of the license
					// we need it because if we do not have any available
					// licenses then at least we need to remove the duplicates.
					if (licenseInfo.containsKey("AvctLicenseCount")
							&& 0 < ((Integer) licenseInfo
									.get("AvctLicenseCount")).intValue()
							&& (portsRequiredLicense > 0
									|| additionalLicensesToBeReleased > 0 || portsLicensed
									.size() > 0)) {

						// licenses that can be used: available ones plus
						// those held by ports no longer detected
						int num = licenseInfo
								.containsKey("AvctLicenseAvailableCount") ? ((Integer) licenseInfo
								.get("AvctLicenseAvailableCount")).intValue()
								: 0;
						num += additionalLicensesToBeReleased;
						num = Math.min(
								((Integer) licenseInfo.get("AvctLicenseCount"))
										.intValue(), num);
						// keep a check on total ports to be licensed and see
						// if it is possible or not
						if (num > 0) {
							int totalTolicense = portsRequiredLicense > num ? num
									: portsRequiredLicense;
							StringBuffer buffer = new StringBuffer();
							for (String port : portsLicensed) {
								buffer.append(port).append(" ");
							}

							for (String port : detectedPortsSet) {
								if (totalTolicense <= 0) {
									break;
								}
								buffer.append(port).append(" ");
								totalTolicense--;
							}
							
							encryptAndPushSevertechConfiguration(unitMap,
									buffer, appliancePubkey);
						}
					}
				}
				else{
					encryptAndPushSevertechConfiguration(unitMap,new StringBuffer(""),appliancePubkey);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Servertech Licensing failed", e);
			}
		}

	}

	// Encrypts the licensed ports with the appliance public key and pushes them to the appliance
	private static void encryptAndPushSevertechConfiguration(Map unitMap,
			StringBuffer buffer, String appliancePubkey) {

		try {
			Cipher rsa = null;

			String appPublicKeyStr = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDI6KTaqoPfZhK7Wdd+Dzx03IVQlBqp+Vsltn34YMDdpJ8mfqNDXQJCSTIvidRNZlQXjKISaHpDL1KO38NhlbCplntAqQLKyOCwjxNzJ8RB07LgP0hI+tyaeHVWQ4c890M6FzH4aELR5W/OFHvY26+lzBzjhPxi5R+0YIDw2pESfQIDAQAB";
			if (appPublicKeyStr.equals(appliancePubkey))
				System.out.print("appPublicKeyStr== >true");

			logger.info("String to send =>" + buffer.toString());

			if (appliancePubkey != null) {
				appPublicKeyStr = appliancePubkey.trim();
			}
			byte[] appPublicKeyBytes = Base64.decode(appPublicKeyStr.getBytes());

			Security.addProvider(new BouncyCastleProvider());

			// we have pk as string
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
					appPublicKeyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pk = kf.generatePublic(publicKeySpec);
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, pk);

			// limit the plaintext size of each RSA block
			int sbSize = buffer.length();

			if (sbSize > 127 - 15) {
				sbSize = 127 - 15;
			}

			int i = 0;
			int j = sbSize;
			int k = sbSize;
			boolean flag = false;
			byte[] bufferedEncryption = new byte[k];

			byte[] data = buffer.toString().getBytes();
			int cipherlength = rsa.getOutputSize(data.length);
			byte[] cryptedCipherText = new byte[cipherlength];

			ByteArrayOutputStream cryptedTextBuffer = new ByteArrayOutputStream();
			while (i < data.length) {
				System.arraycopy(data, i, bufferedEncryption, 0, j);
				cryptedCipherText = rsa.doFinal(bufferedEncryption);
				cryptedTextBuffer.write(cryptedCipherText);
				i += k;
				bufferedEncryption = new byte[k];
				if (flag) {
					break;
				}
				if ((i + k) > data.length) {
					j = data.length - i;
					flag = true;
				}
			}

			byte[] encryptBytes = cryptedTextBuffer.toByteArray();
			String encryptedValue = new String(Base64.encode(encryptBytes));
			cryptedTextBuffer.close();
			ParserGateway.enableStub(false);
			Map payLoad = new HashMap();
			payLoad.put("license", encryptedValue + "\n");
			ParserGateway.actionOnFields(unitMap, POWER_LICENSE_PATH, null,
					payLoad, "save", new HashMap());

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"failed to push license configuration ports", e);
		}
	}
}
