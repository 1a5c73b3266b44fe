/*
 * Base for the nodes of a project tree. Each node has an id, a guid fixed at construction and a
 * parent link, and it keeps all its children plus a sorted subset shown as tree children.
 * Subclasses register the child types they accept, and they call registerChild and removeChild to
 * change the tree. These calls fire events that climb from the changed node through every ancestor
 * to each one's listeners. Lookups by guid start from the root, which getPath reaches by following
 * parent links, and the nested Transcoder saves and restores id, guid and last-modified time.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.xml.SimpleTranscoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;

public abstract class ProjectComponent implements Comparable<ProjectComponent>
{
	
	
	// Project Component Transcoder Class
	
	public static abstract class Transcoder<T extends ProjectComponent> extends SimpleTranscoder<T>
	{
		
		protected Transcoder(String elementName, Class<T> decodedType)
		{
			super(elementName, decodedType);
		}
		
		protected Transcoder(String elementName, String decodeElementName, Class<T> decodedType)
		{
			super(elementName, decodeElementName, decodedType);
		}
		
		@Override
		protected void getAttributes(T object, Map<String, String> destination)
		{
			destination.put(ATTR_ID, object.getID());
			destination.put(ATTR_GUID, ((ProjectComponent)object).guid);
			destination.put(ATTR_LAST_MODIFIED, Long.toString(((ProjectComponent)object).lastModified));
		}
		
		@Override
		protected T decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren)
		{
			// The stored guid replaces whatever guid the built object got, so references saved by
			// guid still resolve after loading; a missing guid attribute keeps the object's own.
			T result = decode(attributes.get(ATTR_ID), attributes, decodedChildren);
			
			String guid = attributes.get(ATTR_GUID);
			if (guid != null)
				((ProjectComponent)result).guid = guid;
			
			// A missing attribute leaves lastModified at 0, and a value that is not a long makes
			// parseLong throw NumberFormatException.
			if (attributes.containsKey(ATTR_LAST_MODIFIED))
				((ProjectComponent)result).lastModified = Long.parseLong(attributes.get(ATTR_LAST_MODIFIED));
			
			return result;
		}
		
		protected abstract T decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren);
		
		private static final String ATTR_ID = "id";
		private static final String ATTR_GUID = "guid";
		private static final String ATTR_LAST_MODIFIED = "lastModified";
		
	}
	
	
	public ProjectComponent(String id)
	{
		assert id != null : "null id not allowed";
		this.id = id;
		
		this.childComponents = new ArrayList<ProjectComponent>();
		this.treeChildComponents = new ArrayList<ProjectComponent>();
		this.listeners = new ArrayList<ProjectComponentListener>();
		this.childTypes = new HashMap<Class<? extends ProjectComponent>, Icon>();
		this.mutableChildTypes = new HashSet<Class<? extends ProjectComponent>>();
		
		// The guid is the starting id plus a random UUID, so it stays the same when setID renames
		// the component later.
		this.guid = id + "-" + UUID.randomUUID();
	}
	
	public final void setID(String id)
	{
		assert id != null : "null id not allowed";
		// Only a real change fires, and listeners are notified while the old id is still in place.
		if (!CompareUtilities.equals(this.id, id))
		{
			fireModified(getPath());
			this.id = id;
		}
	}
	
	public final String getID()
	{
		return id;
	}
	
	public final String getIDPath(int ancestorLevels)
	{
		return getIDPath(ancestorLevels, ".");
	}
	
	/**
	 * Prefixes up to ancestorLevels ancestor ids and stops early at the root; for example,
	 * component "b" under parent "a" with level 1 and "." gives "a.b".
	 */
	public final String getIDPath(int ancestorLevels, String separator)
	{
		String result = getID();
		
		ProjectComponent component = this;
		for (int i = 0; i < ancestorLevels; i++)
		{
			component = component.getParentComponent();
			if (component == null)
				break;
			result = component + separator + result;
		}
		
		return result;
	}
	
	public String getGUID()
	{
		return guid;
	}
	
	public boolean isUniqueSiblingID(String id)
	{
		for (ProjectComponent sibling : getSiblingComponents())
		{
			if (sibling.getID().equals(id))
				return false;
		}
		return true;
	}
	
	public boolean isUniqueChildID(String id)
	{
		for (ProjectComponent child : getChildComponents())
		{
			if (child.getID().equals(id))
				return false;
		}
		return true;
	}
	
	/**
	 * Appends " 1", " 2" and so on until no child has the id; with "Item" and "Item 1" taken, it
	 * returns "Item 2".
	 */
	public String newUniqueChildID(String desiredID)
	{
		String id = desiredID;
		int index = 1;
		while (!isUniqueChildID(id))
			id = desiredID + " " + (index++);
		return id;
	}
	
	public String getDisplayName(boolean htmlOK)
	{
		return getID();
	}
	
	public abstract Icon getIcon();
	
	/**
	 * Each component defers to its parent, so unless a subclass overrides this, the root's
	 * fallback to the type's default input directory decides.
	 */
	public File getIODirectory(IOFileType key)
	{
		if (parentComponent != null)
			return parentComponent.getIODirectory(key);
		else
			return key.getDefaultInputDir();
	}
	
	public ProjectComponent getParentComponent()
	{
		return parentComponent;
	}
	
	/**
	 * Searches depth-first over all children, not just tree children, and this node counts too;
	 * returns null when nothing matches.
	 */
	public ProjectComponent getDescendant(String guid)
	{
		if (this.guid.equals(guid))
			return this;
		
		for (ProjectComponent child : getChildComponents())
		{
			ProjectComponent childResult = child.getDescendant(guid);
			if (childResult != null)
				return childResult;
		}
		
		return null;
	}
	
	/**
	 * Walks the path from this node back toward the root, so this node itself counts and the
	 * nearest match wins.
	 */
	public <T extends ProjectComponent> T getAncestorByType(Class<T> type)
	{
		List<ProjectComponent> path = getPath();
		for (int i = path.size() - 1; i >= 0; i--)
		{
			ProjectComponent ancestor = path.get(i);
			if (type.isAssignableFrom(ancestor.getClass()))
			{
				@SuppressWarnings("unchecked")
				T typedResult = (T)ancestor;
				return typedResult;
			}
		}
		
		return null;
	}
	
	/**
	 * Matches are added in pre-order, with each child before its own descendants.
	 */
	public <T extends ProjectComponent> Collection<T> getDescendantsByType(Class<T> type, Collection<T> result)
	{
		for (ProjectComponent child : getChildComponents())
		{
			if (type.isAssignableFrom(child.getClass()))
			{
				@SuppressWarnings("unchecked")
				T typedChild = (T)child;
				result.add(typedChild);
			}
			child.getDescendantsByType(type, result);
		}
		return result;
	}
	
	public <T extends ProjectComponent> Collection<T> getDescendantsByType(Class<T> type)
	{
		Collection<T> result = new ArrayList<T>();
		return getDescendantsByType(type, result);
	}
	
	public List<ProjectComponent> getSiblingComponents()
	{
		List<ProjectComponent> result = new ArrayList<ProjectComponent>();
		
		ProjectComponent parent = getParentComponent();
		if (parent == null)
			return Collections.emptyList();
		
		for (ProjectComponent sibling : parent.getChildComponents())
		{
			if (sibling == this)
				continue;
			else
				result.add(sibling);
		}
		
		return result;
	}
	
	public final void setParentComponent(ProjectComponent parentComponent)
	{
		this.parentComponent = parentComponent;
	}
	
	public List<ProjectComponent> getChildComponents()
	{
		return childComponents;
	}
	
	public List<ProjectComponent> getTreeChildComponents()
	{
		return treeChildComponents;
	}
	
	@SuppressWarnings("unused")
	public void addChildComponent(String id, Class<? extends ProjectComponent> type)
	{
		// Overriden by subclasses, as necessary.
	}
	
	public void addChildComponent(ProjectComponent child, int insertIndex)
	{
		// Overriden by subclasses, as necessary.
	}
	
	@SuppressWarnings("unused")
	public void removeChildComponent(ProjectComponent child)
	{
		// Overriden by subclasses, as necessary.
	}
	
	/**
	 * Builds the list root-first by recursing on the parent; for a root it is an unmodifiable
	 * single-element list.
	 */
	public List<ProjectComponent> getPath()
	{
		ProjectComponent parent = getParentComponent();
		if (parent == null)
			return Collections.singletonList(this);
		
		List<ProjectComponent> result = new ArrayList<ProjectComponent>(parent.getPath());
		result.add(this);
		return result;
	}
	
	/**
	 * Returns a new map of only the types registered as mutable, each with its registered icon.
	 */
	public final Map<Class<? extends ProjectComponent>, Icon> getAddableChildTypes()
	{
		Map<Class<? extends ProjectComponent>, Icon> result = new HashMap<Class<? extends ProjectComponent>, Icon>();

		for (Class<? extends ProjectComponent> childType : mutableChildTypes)
			result.put(childType, childTypes.get(childType));
		
		return result;
	}
	
	/**
	 * Matches the exact class, so a subclass of a registered type is not removable unless it is
	 * registered itself.
	 */
	public final boolean isChildRemovable(Class<? extends ProjectComponent> childType)
	{
		return mutableChildTypes.contains(childType);
	}
	
	/**
	 * A root has no parent, so it is never removable.
	 */
	public final boolean isRemovable()
	{
		ProjectComponent parent = getParentComponent();
		if (parent == null)
			return false;
		else
			return parent.isChildRemovable(this.getClass());
	}
	
	public ProjectComponent resolveGUID(String guid)
	{
		return getPath().get(0).getDescendant(guid);
	}
	
	public final void addListener(ProjectComponentListener listener)
	{
		listeners.add(listener);
	}
	
	public final void removeListener(ProjectComponentListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Components of different classes are ordered by simple class name, and components of the same
	 * class by id; for example, any component of class Group sorts before any of class Item,
	 * whatever their ids.
	 */
	@Override
	public int compareTo(ProjectComponent o)
	{
		if (!o.getClass().equals(this.getClass()))
			return this.getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
		else
			return getID().compareTo(o.getID());
	}
	
	/**
	 * Identity is class plus guid, not id, so renaming keeps a component equal to itself and two
	 * components with the same id stay distinct.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProjectComponent other = (ProjectComponent)obj;
		return (CompareUtilities.equals(this.guid, other.guid));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		return result;
	}
	
	@Override
	public String toString()
	{
		return getID();
	}
	
	protected void descendantModified(List<ProjectComponent> modifiedPath)
	{
		// Overriden as necessary
	}
	
	/**
	 * Every registered type gets an icon, but only mutable ones are offered by
	 * getAddableChildTypes and accepted by isChildRemovable.
	 */
	protected final void registerChildType(Class<? extends ProjectComponent> type, Icon icon, boolean mutable)
	{
		childTypes.put(type, icon);
		if (mutable)
			mutableChildTypes.add(type);
	}
	
	protected final void registerChild(ProjectComponent child, boolean notify)
	{
		registerChild(child, true, notify);
	}
	
	/**
	 * A child that is not a tree child goes into childComponents only and fires no event.
	 */
	protected final void registerChild(ProjectComponent child, boolean isTreeChild, boolean notify)
	{
		child.setParentComponent(this);
		childComponents.add(child);
		if (isTreeChild)
		{
			int index;
			// Finds the first tree child not less than the new one, which keeps the list sorted,
			// and places the new child before any equal ones. For example, with tree children "a"
			// and "c" of one class, adding "b" stops at "c" and inserts at index 1.
			for (index = 0; index < treeChildComponents.size(); index++)
			{
				if (childComparator.compare(child, treeChildComponents.get(index)) > 0)
					continue;
				else
					break;
			}
			treeChildComponents.add(index, child);
			if (notify)
				fireChildAdded(getPath(), child, index);
		}
	}
	
	/**
	 * The index is read before removal so listeners get the old tree position; it is -1 for a
	 * child that was not a tree child.
	 */
	protected final void removeChild(ProjectComponent child, boolean notify)
	{
		child.setParentComponent(null);
		childComponents.remove(child);
		int index = treeChildComponents.indexOf(child);
		treeChildComponents.remove(child);
		if (notify)
			fireChildRemoved(getPath(), child, index);
	}
	
	protected final void removeAllChildren(boolean notify)
	{
		// Iterates over a copy because removeChild changes childComponents during the loop.
		List<ProjectComponent> formerChildren = new ArrayList<ProjectComponent>(getChildComponents());
		for (ProjectComponent child : formerChildren)
			removeChild(child, notify);
	}
	
	/**
	 * Affects only where later children are inserted, so tree children already present keep their
	 * order.
	 */
	protected void setChildComparator(Comparator<ProjectComponent> comparator)
	{
		childComparator = (comparator == null)? DEFAULT_CHILD_COMPARATOR : comparator;
	}
	
	/**
	 * Only the component at the end of the path, the one actually changed, gets a new
	 * lastModified. Ancestors receive the same path through descendantModified and their listeners
	 * as the call recurses upward.
	 */
	protected final void fireModified(List<ProjectComponent> modifiedPath)
	{
		if (modifiedPath.get(modifiedPath.size() - 1) == this)
			lastModified = System.currentTimeMillis();
		
		descendantModified(modifiedPath);
		for (ProjectComponentListener listener : listeners)
			listener.modified(modifiedPath);
		ProjectComponent parent = getParentComponent();
		if (parent != null)
			parent.fireModified(modifiedPath);
	}

	protected final void fireModified()
	{
		fireModified(getPath());
	}

	/**
	 * Passes the same parent path and index upward, so a listener on any ancestor hears about
	 * additions anywhere below it.
	 */
	protected final void fireChildAdded(List<ProjectComponent> parentPath, ProjectComponent child, int index)
	{
		for (ProjectComponentListener listener : listeners)
			listener.childComponentAdded(parentPath, child, index);
		ProjectComponent parent = getParentComponent();
		if (parent != null)
			parent.fireChildAdded(parentPath, child, index);
	}
	
	protected final void fireChildRemoved(List<ProjectComponent> parentPath, ProjectComponent child, int index)
	{
		for (ProjectComponentListener listener : listeners)
			listener.childComponentRemoved(parentPath, child, index);
		ProjectComponent parent = getParentComponent();
		if (parent != null)
			parent.fireChildRemoved(parentPath, child, index);
	}
	
	protected long getLastModified()
	{
		return lastModified;
	}
	
	/**
	 * Holds all children, including those not shown in the tree; treeChildComponents holds the
	 * shown subset, kept sorted by childComparator.
	 */
	private ProjectComponent parentComponent;
	private final List<ProjectComponent> childComponents;
	private final List<ProjectComponent> treeChildComponents;
	private final List<ProjectComponentListener> listeners;
	private final Map<Class<? extends ProjectComponent>, Icon> childTypes;
	private final Set<Class<? extends ProjectComponent>> mutableChildTypes;
	
	private long lastModified;
	private Comparator<ProjectComponent> childComparator = DEFAULT_CHILD_COMPARATOR;
	private String id;
	private String guid;
	
	private static final Comparator<ProjectComponent> DEFAULT_CHILD_COMPARATOR = new Comparator<ProjectComponent>()
	{
		@Override
		public int compare(ProjectComponent o1, ProjectComponent o2)
		{
			return o1.compareTo(o2);
		}
	};
	
}
