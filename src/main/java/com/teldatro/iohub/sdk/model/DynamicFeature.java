/*
 * Keeps three maps of setters keyed by name, each setter wrapping one Segment feature object and
 * reading or writing its fields by property name through reflection. Each setter class shares one
 * static FieldAccessor, built once from its feature class, whose fields are made accessible up
 * front. Setting a property writes the value and records the name in keyList once, in first-set
 * order. The HeaderPartFeature accessor also merges fields of the direct superclass.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import lombok.Data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class DynamicFeature implements Model {

    private Map<String, SegmentFeatureSetter>     segmentFeatures    = new HashMap<>();
    private Map<String, HeaderFeatureSetter>      headerFeatures     = new HashMap<>();
    private Map<String, HeaderPartFeatureSetter>  headerPartFeatures = new HashMap<>();

    @Data
    public static class SegmentFeatureSetter implements Model {
        /**
         * Built once at class load and shared by every instance; false means no superclass fields
         * are merged in.
         */
        private static final FieldAccessor fieldAccessor = new FieldAccessor(Segment.Feature.class,false);
        private List<String>           keyList = new ArrayList<>();
        Segment.Feature feature = new Segment.Feature();

        public void set(String property,Object value){
            fieldAccessor.set(property,feature,value);
            // Setting the same property twice replaces the value but keeps one keyList entry at
            // its first position.
            if(!keyList.contains(property)){
                keyList.add(property);
            }
        }
        public <T> T get(String property){
            return fieldAccessor.get(property,feature);
        }
        public boolean validProperty(String property){
            return fieldAccessor.validProperty(property);
        }
    }

    @Data
    public static class HeaderFeatureSetter implements Model {
        private static final FieldAccessor fieldAccessor = new FieldAccessor(Segment.HeaderFeature.class,false);

        private List<String>     keyList       = new ArrayList<>();
        Segment.HeaderFeature headerFeature = new Segment.HeaderFeature();

        public void set(String property,Object value){
            fieldAccessor.set(property,headerFeature,value);
            if(!keyList.contains(property)){
                keyList.add(property);
            }
        }
        public <T> T get(String property){
            return fieldAccessor.get(property,headerFeature);
        }
        public boolean validProperty(String property){
            return fieldAccessor.validProperty(property);
        }
    }

    @Data
    public static class HeaderPartFeatureSetter implements Model {
        /**
         * Passing true merges in the superclass's fields; since putAll runs last, a superclass
         * field with the same name replaces the subclass entry.
         */
        private static final FieldAccessor fieldAccessor = new FieldAccessor(Segment.HeaderPartFeature.class,true);


        /**
         * Returns the shared map itself, so a caller's changes reach every instance.
         */
        public static Map<String, Field> fieldMap(){
            return fieldAccessor.fieldMap;
        }

        private List<String>         keyList           = new ArrayList<>();
        Segment.HeaderPartFeature headerPartFeature = new Segment.HeaderPartFeature();

        public void set(String property,Object value){
            fieldAccessor.set(property,headerPartFeature,value);
            if(!keyList.contains(property)){
                keyList.add(property);
            }
        }
        public <T> T get(String property){
            return fieldAccessor.get(property,headerPartFeature);
        }
        public boolean validProperty(String property){
            return fieldAccessor.validProperty(property);
        }
    }

    private static class FieldAccessor{
        final Map<String, Field> fieldMap;
        public FieldAccessor(Class<?> clazz,boolean superEnabled) {
            fieldMap = Util.flatProperty(clazz);
            // optionally merge the direct superclass's fields as well
            if(superEnabled){
                fieldMap.putAll(Util.flatProperty(clazz.getSuperclass()));
            }
            for(Field field : fieldMap.values()){
                // Done once here so that set and get can reach private fields on each call.
                field.setAccessible(true);
            }
        }

        public void set(String property,Object target,Object value){
            // An unknown property yields a null Field, so the next line throws
            // NullPointerException; validProperty tells callers beforehand whether the name is
            // mapped.
            Field field = fieldMap.get(property);


            try {
                field.set(target,value);
            } catch (IllegalAccessException e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String property,Object target){
            Field field = fieldMap.get(property);

            try {
                // Unchecked cast: a wrong T at the call site fails with ClassCastException only
                // where the result is used.
                return (T)field.get(target);
            } catch (IllegalAccessException e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        public boolean validProperty(String property){
            return fieldMap.containsKey(property);
        }


    }

}
