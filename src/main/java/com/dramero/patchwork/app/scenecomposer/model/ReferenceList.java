package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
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
		// The list is built once and then cached, so components added to the tree later are not
		// picked up.
		if (referentList != null)
			return referentList;
		else if (guids == null)
			return null;
		else 
			referentList = new ArrayList<T>();
		
		for (String guid : guids)
			CollectionUtils.addIfNotNull(referentList, (T)owner.getPath().get(0).getDescendant(guid)); 
		
		return referentList;
	}
	
	public String encode()
	{
		resolve();
		if (referentList != null)
		{
			// Once resolved, the encoded form is rebuilt from the referents, so unresolved guids
			// are lost from the output.
			guids.clear();
			for (T referent : referentList)
				guids.add(referent.getGUID());
		}
		
		return StringUtils.toDelimitedList(guids, DELIMITER);
	}

	private final ProjectComponent owner;
	private final List<String> guids;
	private List<T> referentList;
	
	private static final String DELIMITER = ",";
	
}
