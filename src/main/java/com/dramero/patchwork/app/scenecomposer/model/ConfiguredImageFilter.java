/*
 * Pairs one KnownImageFilter with a Properties set of settings and, in apply, runs that filter on
 * an image with those settings. The nested Transcoder stores the filter's enum name in a "filter"
 * attribute and the settings as a single "propertiesList" child handled by PropertiesTranscoder.
 * setProperty and clearProperties change the same Properties object that each later apply call
 * passes to the filter.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.render.control.KnownImageFilter;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.xml.PropertiesTranscoder;
import com.dramero.patchwork.util.xml.SimpleTranscoder;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Properties;

public class ConfiguredImageFilter {
    public static class Transcoder extends SimpleTranscoder<ConfiguredImageFilter>{
        private static final String ELEMENT_NAME="ConfiguredImageFilter";
        private static final String ATTR_FILTER_NAME="filter";
        private static final String FIELD_PROPERTIES_LIST="propertiesList";

        public Transcoder(){
            super(ELEMENT_NAME,ConfiguredImageFilter.class);
            setFieldTranscoder(FIELD_PROPERTIES_LIST,new PropertiesTranscoder());
        }

        @Override
        protected ConfiguredImageFilter decode(Map<String,String> attributes,MultiMap<String,Object> decodedChildren){
            // Enum valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when the attribute is missing.
            KnownImageFilter filterType=KnownImageFilter.valueOf(attributes.get(ATTR_FILTER_NAME));
            ConfiguredImageFilter result=new ConfiguredImageFilter(filterType);
            Properties properties=(Properties)decodedChildren.getFirst(FIELD_PROPERTIES_LIST);
            // When no properties child was decoded, the empty Properties made by the constructor
            // is kept.
            if(properties!=null)
                result.properties=properties;
            return result;
        }

        @Override
        protected void getAttributes(ConfiguredImageFilter object,Map<String,String> destination){
            // Uses name() rather than toString(), so valueOf in decode can read the value back.
            destination.put(ATTR_FILTER_NAME,object.filter.name());
        }

        @Override
        protected void getChildren(ConfiguredImageFilter object,MultiMap<String,Object> destination){
            // The properties child is written even when it holds no entries.
            destination.putLast(FIELD_PROPERTIES_LIST,object.properties);
        }
    }

    private final KnownImageFilter filter;
    private Properties properties;

    public ConfiguredImageFilter(KnownImageFilter filter){
        this.filter=filter;
        this.properties=new Properties();
    }

    public final void setProperty(String key,String value){
        properties.setProperty(key,value);
    }

    public final void clearProperties(){
        properties.clear();
    }

    public final BufferedImage apply(BufferedImage input){
        // The filter instance is fetched on every call, and it receives the current properties, so
        // settings changed between calls take effect.
        return filter.getInstance().apply(input,properties);
    }

    @Override
    public String toString(){
        // Shows the filter's own text, for example in lists of configured filters.
        return filter.toString();
    }
}
