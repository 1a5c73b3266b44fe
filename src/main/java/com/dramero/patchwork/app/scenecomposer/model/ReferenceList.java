package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ReferenceList<T extends ProjectComponent>
{

	public ReferenceList()
	{
		this.owner = null;
		this.guids = new ArrayList<String>();
	}
	
	public ReferenceList(ProjectComponent owner, String encodedForm)
	{
		this.owner = owner;
		if (encodedForm == null)
			guids = new ArrayList<String>();
		else
			guids = new ArrayList<String>(Arrays.asList(encodedForm.split(DELIMITER)));
	}
	
	@SuppressWarnings("unchecked")
	public List<T> resolve()
	{
		// The list is built once and kept, so changes callers make to it last. A guid that does not
		// resolve yet stays pending and is looked up again on the next call, so a component added to
		// the tree later is put in at the place of its guid.
		if (referentList != null && pending.isEmpty())
			return referentList;
		else if (guids == null)
			return null;
		else if (referentList == null)
		{
			referentList = new ArrayList<T>();
			pending = new ArrayList<String>(guids);
		}
		
		int stillPending = 0;
		for (int i = 0; i < pending.size(); i++)
		{
			String guid = pending.get(i);
			T referent = (guid == null) ? null : (T)owner.getPath().get(0).getDescendant(guid);
			if (referent != null)
				referentList.add(Math.min(i - stillPending, referentList.size()), referent);
			if (referent != null || (guid != null && guid.length() == 0))
				pending.set(i, null);
			else if (guid != null)
				stillPending++;
		}
		if (stillPending == 0)
			pending.clear();
		
		return referentList;
	}
	
	public String encode()
	{
		resolve();
		// The referents fill the places of the guids that resolved and pending guids keep theirs,
		// so a guid that does not resolve yet is not lost.
		List<String> result = new ArrayList<String>();
		Iterator<T> referents = referentList.iterator();
		for (String guid : pending)
		{
			if (guid != null)
				result.add(guid);
			else if (referents.hasNext())
				result.add(referents.next().getGUID());
		}
		while (referents.hasNext())
			result.add(referents.next().getGUID());
		
		return StringUtils.toDelimitedList(result, DELIMITER);
	}

	private final ProjectComponent owner;
	private final List<String> guids;
	private List<T> referentList;
	private List<String> pending;
	
	private static final String DELIMITER = ",";
	
}
