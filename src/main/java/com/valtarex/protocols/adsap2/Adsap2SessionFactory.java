package com.valtarex.protocols.adsap2;

import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Makes the objects of the Adsap2ConnectionPool: the pool holds the Adsap2Key of a
 * session, which the pool turns into a client with an established session when borrowed.
 * Observers are told of the sessions it creates.
 */
class Adsap2SessionFactory extends Observable implements KeyedPoolableObjectFactory
{
    Adsap2SessionFactory(Observer observer)
    {
        if (observer != null)
        {
            addObserver(observer);
        }
    }

    Adsap2Client createSession(Adsap2Key key) throws Exception
    {
        Adsap2Client client = new Adsap2Client(InetAddress.getByName(key.getAddress()), key.getPrivateKey(),
                key.getClientCertificates(), key.getTrustedCertificates());
        client.establishSession();
        synchronized (Adsap2ConnectionPool.getKeysByClient())
        {
            Adsap2ConnectionPool.getKeysByClient().put(client, key);
        }
        setChanged();
        notifyObservers(client);
        return client;
    }

    public Object makeObject(Object key)
    {
        return key;
    }

    public void destroyObject(Object key, Object obj) throws Exception
    {
        if (obj instanceof Adsap2Client)
        {
            synchronized (Adsap2ConnectionPool.getKeysByClient())
            {
                Adsap2ConnectionPool.getKeysByClient().remove(obj);
                Adsap2ConnectionPool.getKeysToClear().remove(obj);
            }
            ((Adsap2Client) obj).stopSession();
        }
    }

    /** A client is valid while its session is active and its address was not cleared. */
    public boolean validateObject(Object key, Object obj)
    {
        if (obj instanceof Adsap2Client)
        {
            return ((Adsap2Client) obj).isSessionActive() && !Adsap2ConnectionPool.getKeysToClear().containsKey(obj);
        }
        return obj != null;
    }

    public void activateObject(Object key, Object obj)
    {
    }

    public void passivateObject(Object key, Object obj)
    {
    }
}
