/*
 * A lazy link from an owner component to another by guid: resolve searches from the owner's root
 * and caches a hit, and encode returns the guid to store.
 */
package com.dramero.patchwork.app.scenecomposer.model;

public class Reference<T extends ProjectComponent>
{
	
	public Reference()
	{
		this.owner = null;
		this.guid = null;
	}
	
	public Reference(ProjectComponent owner, String guid)
	{
		this.owner = owner;
		this.guid = guid;
	}
	
	public Reference(ProjectComponent owner, T referent)
	{
		this(owner, (referent == null) ? null : referent.getGUID());
		this.referent = referent;
	}
	
	@SuppressWarnings("unchecked")
	public T resolve()
	{
		if (referent != null)
			return referent;
		else if (guid == null)
			return null;
		else
			referent = (T)owner.getPath().get(0).getDescendant(guid);

		return referent;
	}
	
	public String encode()
	{
		resolve();
		if (referent != null)
			return referent.getGUID();
		else
			return guid;
	}

	private final ProjectComponent owner;
	private final String guid;
	private T referent;
	
}
