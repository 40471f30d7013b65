/*
 * Caches one lazily loaded resource per key for subclasses, guarding a shared map with a
 * read-write lock. On a miss, getResource trades the read lock for the write lock, checks again,
 * then calls loadResource and stores the result. While the failed flag is set, misses return null
 * with a warning instead of loading; reset empties the map.
 */
package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.exception.DAException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * K keys the cache; C reaches only loadResource and is null through the one-argument getResource;
 * T is the cached value.
 */
abstract public class ContentiousResource<K, C, T> {

	private static String _LOG_PREFIX = "ContentiousResource - ";
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Map<K, T> _resourceMap = new HashMap<K, T>();
	private boolean _failed = false;
	
	abstract protected T loadResource(K key, C config) throws DAException;
	
	protected void setFailed() {		
		_failed = true;
	}
	
	public void resetFailed() {		
		_failed = false;
	}
	
	public T getResource(K key, C config) throws DAException {
		_lock.readLock().lock();
		try {
			T resource = _resourceMap.get(key);
			if(resource != null) {
				return resource;
			}
			
			// release read lock, need write
			_lock.readLock().unlock();
			// The read lock is released first because a held read lock cannot be upgraded to the
			// write lock.
			_lock.writeLock().lock();
			try {
				// try again, may have come in
				resource = _resourceMap.get(key);
				// Another thread may have loaded this key between the read unlock and the write
				// lock.
				if(resource != null) {
					return resource;
				}
				
				if(_failed) {
					String msg = this.getClass().getName();
					msg += " create resource failure, please reset before trying again";
					MigrationLog.UTIL.warn(_LOG_PREFIX + msg);
					return resource;
				}
				
				// call abstract method
				resource = loadResource(key, config);
				_resourceMap.put(key, resource);
				
				// check size
				if(_resourceMap.size() > maxSizeBeforeWarning()) {
					String name = this.getClass().getName();
					String msg = "cache class [" + name + "] loaded "
						+ _resourceMap.size() + " objects";
					MigrationLog.UTIL.warn(_LOG_PREFIX + msg);
				}
				return resource;
			}
			finally {
				// Taking the read lock back before releasing the write lock keeps the outer
				// finally's unlock balanced.
				_lock.readLock().lock();
				_lock.writeLock().unlock();
			}
			
		}
		finally {
			_lock.readLock().unlock();
		}
	}
	
	public T getResource(K key) throws DAException {
		return getResource(key, null);
	}
	
	public void reset() {
		try {
			_lock.writeLock().lock();			
			_resourceMap.clear();			
		}
		finally {
			_lock.writeLock().unlock();
		}
	}
	
	/**
	 * With the default 30, every load that leaves 31 or more entries logs a warning.
	 */
	protected int maxSizeBeforeWarning() {
		return 30;
	}
	
}
