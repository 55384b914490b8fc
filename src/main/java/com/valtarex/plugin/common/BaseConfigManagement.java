package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class BaseConfigManagement implements ConfigManagementInterface{
	private static Logger logger = LoggerUtil.getLogger();
	
	protected static class CertificateAndKey{
		private X509Certificate cert;
		private PrivateKey key;
		public CertificateAndKey(X509Certificate cert, PrivateKey key){
			this.cert = cert;
			this.key = key;
		}
		X509Certificate getCertificate(){
			return this.cert;
		}
		PrivateKey getPrivateKey(){
			return this.key;
		}
	}

	
	/**
	 * Enrolls a device into this plugin. Nothing is done unless the entityMap holds an address.
	 * If the device is successfully enrolled, this returns the map built by postCertEnroll,
	 * with the unit classification and, when available, the certificate and its private key.
	 * @param entityMap   device parameters
	 * @param  configMap configuration needed by the plugin
	 * @return  the configuration for the device
	 * @throws DSViewException 
	 */
	public final Map enroll(Map entityMap, Map configMap) throws DSViewException {
		Map returnMap=null;
		//only enroll if an IP address is specified in the map.
		if(entityMap.get("AvctAddress") == null){
			return returnMap;
		}
		Object context = preCertEnroll(entityMap, configMap);
		CertificateAndKey certAndKey = installCert(entityMap,configMap);
		X509Certificate cert = certAndKey.getCertificate();
		//only store the certificate if one was obtained
		if(cert!= null){
			entityMap.put("AvctUnitCertificate",cert);
		}			
		returnMap = postCertEnroll(entityMap, configMap,context);

		returnMap.put("AvctClassification", "avctUnit");
		
		if(cert!= null){
			returnMap.put("AvctUnitCertificate", cert);
			returnMap.put("AvctUnitCertificatePrivateKey", certAndKey.getPrivateKey());
		}
		
		
		
		return returnMap;
		
	}
	/**
	 * deenrolls a device, removing its certificate unless it is the global appliance certificate.
	 * @throws DSViewException 
	 */
	public final void deenroll(Map entityMap) throws DSViewException {
	   //read the certificate before the pre-deenroll processing
       X509Certificate cert = (X509Certificate)entityMap.get("AvctUnitCertificate");
		Object context = preCertDeEnroll(entityMap);
        X509Certificate applianceGlobalCert = DSViewHelper.getInstance().getApplianceGlobalCertificate();
		if(!applianceGlobalCert.equals(cert)){
	        removeCert(entityMap);
	        entityMap.remove("AvctUnitCertificate");
        }else{
            logger.info("no need to remove the certificate because it is not in secure mode");
        }
		postCertDeEnroll(entityMap,context);
	}
	/**
	 * do anything before enroll
	 */
	abstract protected Object preCertEnroll(Map entityMap, Map configMap) throws DSViewException;
	abstract protected Object preCertDeEnroll(Map entityMap) throws DSViewException;
	abstract protected Map postCertEnroll(Map entityMap, Map configMap, Object preCertEnrollContext) throws DSViewException;
	abstract protected void postCertDeEnroll(Map entityMap, Object preCertEnrollContext) throws DSViewException;
	
	private CertificateAndKey installCert(Map entityMap, Map configMap) throws DSViewException{
	    
	    boolean secureMode = true;
	    Boolean secureModeBoolean = (Boolean)configMap.get("avctSecureMode");
	    int keysize = CertUtil.getCertificateKeySize(entityMap);
	    logger.info("installcert keysize="+keysize);
	    if(secureModeBoolean != null){
	        secureMode = secureModeBoolean;
	    }
	    
		DSViewHelper dsvh = DSViewHelper.getInstance();

		X509Certificate cert = null;
		PrivateKey key = null;

		KeyPair keyPair = null;
		if(secureMode) {
			UtilityService utilityService = dsvh.getDSViewInterface().getUtilityService();
			if (CertUtil.hasCertificateKeySize(entityMap)) {
			    keyPair = utilityService.generateKeyPair(keysize);
			} else {
			    keyPair = utilityService.generateKeyPair();
			}
		    
			key = keyPair.getPrivate();
			Map extensions = new HashMap();
			Long oid = (Long)entityMap.get("AvctOid");
			extensions.put("1.2.3",
					dsvh.generateKnownHostsKey(entityMap));
			
	        cert = utilityService.generateSignedCertificate((String)entityMap.get("AvctAddress"),
	                keyPair, extensions);
		    dsvh.setCertificatesInAppliance(entityMap, cert, key);
	    } else {
	        key = dsvh.getApplianceGlobalPrivateKey();
	        cert = dsvh.getApplianceGlobalCertificate();
	    }
		
		return new CertificateAndKey(cert,key);
	}
	
	private void removeCert(Map entityMap) throws DSViewException{
		DSViewHelper dsvh = DSViewHelper.getInstance();
		dsvh.clearCertificatesFromAppliance(entityMap);
	}
	
}
