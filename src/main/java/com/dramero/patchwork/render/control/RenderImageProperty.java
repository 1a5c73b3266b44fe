package com.dramero.patchwork.render.control;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.vecmath.Point3d;

/**
 * Contains data about image rendering operations, output images etc.
 * Values are encoded as strings so that they can be stored in Java
 * properties files.
 * 
 */
public enum RenderImageProperty {
	
	/**
	 * The IDs of the output layers that the image refers to.
	 */
	LAYER_IDS("output.layerIDs", List.class, new ArrayList<String>()) {
		@Override
		public Object decodeNonNullValue(String s) {
			// The split uses a plain comma with no escaping, so an ID that itself contains a comma
			// comes back as two IDs. The returned list is fixed-size.
			return s.isEmpty() ? Arrays.<String>asList() : Arrays.asList(s.split(","));
		}

		@Override
		public String encodeNonNullValue(Object value) {
			return StringUtils.toDelimitedList((Iterable<?>) value, ",");
		}
	},
	/**
	 * The bounds of the viewport used in projecting the rendered image back into 3D space.
	 */
	PROJECTED_BOUNDS("output.projectedBounds", Rectangle4d.class, RenderControl.CAMERA_VIEWPORT) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * The rectangle defining the correct aspect ratio of the image. 
	 * If null, assume equal to the bounds of the image itself. 
	 */
	REFERENCE_RECTANGLE("output.referenceRectangle", Rectangle4d.class, null) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * The 3D reference bounds of the image, encoded as lower and upper corner. 
	 */
	REFERENCE_BOUNDS("output.referenceBounds3D", BoundingBox3D.class, null) {
		@Override
		public Object decodeNonNullValue(String s) {
			// Six values are expected, the lower corner then the upper corner, matching the order
			// written by encodeNonNullValue below.
			double[] p = StringUtils.decodeDoubleArray(s, ",");
			assert p.length == 6 : "Wrong number of values: " + p.length; 
			return new BoundingBox3D(new Point3d(p[0],p[1],p[2]), new Point3d(p[3],p[4],p[5]));
		}
		@Override
		public String encodeNonNullValue(Object value) {
			BoundingBox3D v = (BoundingBox3D) value; 
			Point3d upper = new Point3d();
			Point3d lower = new Point3d();
			v.getUpper(upper);
			v.getLower(lower);
			// Order is lower x, y, z then upper x, y, z; decoding reads them back by position, so
			// both sides must change together.
			double[] d = new double[]{
				lower.x, lower.y, lower.z,
				upper.x, upper.y, upper.z
			};
			return StringUtils.toDelimitedList(d, ",");
		}
	},
	/**
	 * The offset of this image from the overall picture. 
	 */
	IMAGE_OFFSET("output.imageOffset", Point.class, new Point(0,0)) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return StringUtils.decodePoint(encoded);
		}
		@Override
		protected String encodeNonNullValue(Object value) {
			return StringUtils.encodePoint((Point)value);
		}
	},
	/**
	 * The rectangle defining the actual pixel data of the image. 
	 * If null, assume equal to the bounds of the image itself.
	 */
	IMAGE_RECT("output.imageRect", Rectangle4d.class, null) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * The rectangle determining the solid part of the image.
	 * If null, the whole image is considered solid.
	 */
	SOLID_IMAGE_RECT("output.solidImageRect", Rectangle4d.class, null) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * The transform for the camera used to render this particular image.
	 */
	CAMERA_TRANSFORM("output.cameraTransform", Transform3D.class, null) {
		@Override
		public Object decodeNonNullValue(String s) {
			double[] p = StringUtils.decodeDoubleArray(s, ",");
			return new Transform3D(p);
		}
		@Override
		public String encodeNonNullValue(Object value) {
			// The transform is written as all sixteen matrix entries, so a decoded string must
			// also carry sixteen values.
			double[] d = new double[16];
			((Transform3D)value).get(d);
			return StringUtils.toDelimitedList(d, ",");
		}
	},
	/**
	 * The near clip distance of the image.
	 */
	NEAR_CLIP_DISTANCE("output.nearClipDistance", Double.class, 1.0) {
		@Override
		public Object decodeNonNullValue(String s) {
			return Double.valueOf(s);
		}
		@Override
		public String encodeNonNullValue(Object value) {
			// Double.toString keeps enough digits for Double.valueOf to read back the same value.
			return Double.toString((Double) value);
		}
	},
	/**
	 * The ID for the first hotspot image (if any).
	 */
	HOTSPOT_0_ID("output.hotspot0ID", String.class, null),
	/**
	 * The bounds of the first hotspot region (if any).
	 */
	HOTSPOT_0_BOUNDS("output.hotspot0Bounds", Rectangle4d.class, null) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * The ID for the second hotspot image (if any).
	 */
	HOTSPOT_1_ID("output.hotspot1ID", String.class, null),
	/**
	 * The bounds of the second hotspot region (if any).
	 */
	HOTSPOT_1_BOUNDS("output.hotspot1Bounds", Rectangle4d.class, null) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * The ID for the third hotspot image (if any).
	 */
	HOTSPOT_2_ID("output.hotspot2ID", String.class, null),
	/**
	 * The bounds of the third hotspot region (if any).
	 */
	HOTSPOT_2_BOUNDS("output.hotspot2Bounds", Rectangle4d.class, null) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return new Rectangle4d(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Rectangle4d) value).encode();
		}
	},
	/**
	 * Whatever object this image represents, it is not visible in the actual
	 * rendered model, but rather substituted by a placeholder.
	 */
	SUBSTITUTED("output.substituted", Boolean.class, false) {
		@Override
		protected Object decodeNonNullValue(String encoded) {
			return Boolean.valueOf(encoded);
		}

		@Override
		protected String encodeNonNullValue(Object value) {
			return ((Boolean) value).toString();
		}
	}; 
	
	/**
	 * Entry i of this array pairs with entry i of HOTSPOT_BOUNDS_PROPERTIES; both must keep the
	 * same length and order.
	 */
	public static RenderImageProperty[] HOTSPOT_ID_PROPERTIES = new RenderImageProperty[]{
		HOTSPOT_0_ID, HOTSPOT_1_ID, HOTSPOT_2_ID
	};
	public static RenderImageProperty[] HOTSPOT_BOUNDS_PROPERTIES = new RenderImageProperty[]{
		HOTSPOT_0_BOUNDS, HOTSPOT_1_BOUNDS, HOTSPOT_2_BOUNDS
	};
	
	/**
	 * Entries with a null value are skipped, since Properties cannot hold null values.
	 */
	public static Properties toProperties(Map<RenderImageProperty,String> enumMap) {
		Properties result = new Properties();
		for(Map.Entry<RenderImageProperty,String> entry : enumMap.entrySet()) {
			if(entry.getValue() != null) {
				result.setProperty(entry.getKey().getPropertyName(), entry.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Only keys present in the properties are put in the map, so a missing key is absent rather
	 * than mapped to null. Unknown keys are ignored.
	 */
	public static Map<RenderImageProperty,String> fromProperties(Properties properties) {
		Map<RenderImageProperty,String> result = new EnumMap<>(RenderImageProperty.class);
		for(RenderImageProperty e : RenderImageProperty.values()) {
			String key = e.getPropertyName();
			if(properties.containsKey(key)) {
				result.put(e, properties.getProperty(key));
			}
		}
		return result;
	}
	
	private final String propertyName;
	private final Class<?> propertyType;
	private final Object defaultValue;
	
	RenderImageProperty(String localPropertyName, Class<?> type, Object defaultValue) {
		assert localPropertyName != null;
		// The stored key is prefixed with the package name of the constant's class, e.g.
		// "output.layerIDs" becomes "<package>.output.layerIDs". For constants with a body,
		// getClass() is an anonymous subclass, which shares this package.
		this.propertyName = this.getClass().getPackage().getName() + "." + localPropertyName;
		this.propertyType = type;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * A null value encodes to null, which toProperties then leaves out of the file.
	 */
	public String encodeValue(Object value) {
		// The type check uses isAssignableFrom, so subclasses pass; LAYER_IDS declares List, so
		// any List implementation is accepted.
		assert (value == null) || getPropertyType().isAssignableFrom(value.getClass()) : "Wrong value type";
		return (value == null) ? null : encodeNonNullValue(value);
	}
	
	/**
	 * Encode the given non-null value as a String so that it can be written to the properties file.
	 * @return The encoded value
	 */
	protected String encodeNonNullValue(Object value) {
		// Used by the hotspot ID constants, whose values are plain strings.
		return value.toString();
	}
	
	/**
	 * The requested type must equal the declared type exactly, not a supertype; a null string
	 * decodes to null without consulting the default value.
	 */
	public <T> T decodeValue(String encoded, Class<T> valueType) {
		assert valueType.equals(getPropertyType()) : "Wrong value type";
		if(encoded == null) return null;
		Object decoded = decodeNonNullValue(encoded);
		return valueType.cast(decoded); 
	}
	
	/**
	 * Here we assume that a proper decoding should simply result in
	 * a String object.
	 */
	protected Object decodeNonNullValue(String encoded) {
		return encoded;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}
	
	public Object getDefaultValue() {
		return defaultValue;
	}
}
