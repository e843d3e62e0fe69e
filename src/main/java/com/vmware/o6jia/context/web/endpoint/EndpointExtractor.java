package com.vmware.o6jia.context.web.endpoint;

import com.vmware.vise.util.BuildPropertiesService;
import com.vmware.vise.util.BuildPropertiesServiceImpl;
import com.vmware.vise.util.annotations.VisibleForTesting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpMethod;

class EndpointExtractor {

   private static final Log _logger = LogFactory.getLog(EndpointExtractor.class);

   // CLASSNAME CONSTANTS, USED FOR INTROSPECTION:
   // APPROPRIATE SPRING APIS NEED TO BE REVISITED IN CASE
   // OF SPRING UPGRADE OR MODIFICATION!!!
   private static final String ABSTRACT_HANDLER_METHOD_MAPPING_CLASSNAME =
      "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping";
   private static final String DISPATCHER_SERVLET_CLASSNAME =
      "org.springframework.web.servlet.DispatcherServlet";

   private static final String FLEX_CONTEXT_PATH = "vsphere-client";

   private EndpointExtractor() {
      // Util class
   }

   private static BuildPropertiesService _buildPropertiesService = new BuildPropertiesServiceImpl();

   /**
    * Extract endpoint info for given servlet.
    * <p>
    * If servlet is of {@link #DISPATCHER_SERVLET_CLASSNAME} type then servlet introspection is used
    * to detect available Spring endpoints.
    * Otherwise servlet class name is used to construct endpoint info.
    * @param servletAlias servlet alias
    * @param servletContextPath web application context path on server
    * @param servletInstance servlet instance as passed by servlet container
    * @return non-null list with endpoint infos.
    */
   @Nonnull
   public static List<EndpointInfo> extractEndpointsForServlet(
         @Nonnull final String servletAlias,
         @Nonnull final String servletContextPath,
         @Nonnull final Object servletInstance) {

      Validate.notEmpty(servletAlias, "servletAlias is empty");
      Validate.notEmpty(servletContextPath, "servletContextPath is empty");
      Validate.notNull(servletInstance, "servletInstance is null");
      // The match is on the exact class name, so a subclass of DispatcherServlet takes the plain
      // servlet path below.
      if (DISPATCHER_SERVLET_CLASSNAME.equals(servletInstance.getClass().getName())) {
         return extractDispatcherServletEndpointInfos(servletAlias, servletContextPath, servletInstance);
      }
      return extractServletEndpointInfo(servletAlias, servletContextPath, servletInstance);
   }

   /**
    * Extracts endpoint info for given Spring DispatcherServlet.
    * <p>
    * In case of unexpected error in this method and if build isn't release build,
    * then internal exception is thrown indicating that Spring internal APIs used by this methods
    * has been changed (by introducing Spring version upgrade for example).
    * @param alias servlet alias as provided by servlet container
    * @param contextPath web-app context path on servlet container
    * @param servletInstance servlet instance
    * @return non-null list with endpoint infos
    */
   @Nonnull
   private static List<EndpointInfo> extractDispatcherServletEndpointInfos(
         @Nonnull final String alias,
         @Nonnull final String contextPath,
         @Nonnull final Object servletInstance) {

      final List<EndpointInfo> result = new ArrayList<>();
      try {
         // Reads Spring internals by reflection, so any Spring change to field or method names
         // lands in the catch below.
         final List<Object> handlerMappings = getHandlerMappings(servletInstance);
         final Map<Object, Object> handlerMethodsMap = getHandlerMethodsMap(handlerMappings);
         for (Map.Entry entry : handlerMethodsMap.entrySet()) {
            final Object requestMappingInfo = entry.getKey();
            final String methodInfo = getMethodInHandlerMethod(entry.getValue()).toString();
            final Set<HttpMethod> supportedHttpMehods = extractHttpMethods(requestMappingInfo);
            final Set<String> internalSpringUrls = extractPatterns(requestMappingInfo);
            // Every mapping must carry at least one pattern; an empty set aborts the whole
            // extraction through the catch.
            Validate.notEmpty(internalSpringUrls, "internal Spring urls set is empty!");
            final String servletPath = contextPath.concat(alias);
            for (String internalSpringUrl : internalSpringUrls) {
               result.add(new EndpointInfo(
                     concatSpringUrl(servletPath, internalSpringUrl),
                     supportedHttpMehods,
                     methodInfo,
                     DISPATCHER_SERVLET_CLASSNAME)
               );
            }
         }
      } catch (Throwable e) {
         final String errorMessage = String.format(
               "Cannot parse DispatcherServlet endpoint for servlet at: %s",
               contextPath.concat(alias));
         if (!_buildPropertiesService.isReleaseBuild()) {
            _logger.error(errorMessage, e);
            throw new RuntimeException("Change in Spring DispatcherServlet/HandlerMapping/HandlerMethod classes has occurred. " +
            													"Check it out and fix EndpointExtractor!");
         } else {
            _logger.warn(errorMessage, e);
         }
      }

      return result;
   }

   /**
    * Utility that concats servlet url and Spring url.
    * <p>
    * Required due to the fact that servlet url could come in different forms
    * (flex context path, trailing wildcard or trailing slash).
    * @param servletUrl servlet's root url
    * @param internalSpringUrl url mapped by Spring
    * @return valid url resulted from concatenation
    */
   @Nonnull
   @VisibleForTesting
   static String concatSpringUrl(@Nonnull final String servletUrl, @Nonnull final String internalSpringUrl) {
      Validate.notEmpty(internalSpringUrl);

      String processedServletUrl = Validate.notEmpty(servletUrl);

      // Only the leading flex context name is swapped for the web context path.
      if (servletUrl.startsWith(FLEX_CONTEXT_PATH)) {
         String currentWebContextPath = _buildPropertiesService.getWebContextPath();
         if (currentWebContextPath.startsWith("/")) {
            currentWebContextPath = currentWebContextPath.substring(1);
         }
         // Example: with web context path "/ui", "vsphere-client/rest" becomes "ui/rest".
         processedServletUrl = currentWebContextPath + servletUrl.substring(FLEX_CONTEXT_PATH.length());
      }

      if (processedServletUrl.endsWith("*")) {
         processedServletUrl = processedServletUrl.substring(0, processedServletUrl.length() - 1);
      }

      // Avoids a double slash: "ctx/api/" plus "/items" gives "ctx/api/items".
      if (processedServletUrl.endsWith("/") && internalSpringUrl.startsWith("/")) {
         processedServletUrl = processedServletUrl.substring(0, processedServletUrl.length() - 1);
      }

      return processedServletUrl.concat(internalSpringUrl);
   }

   /**
    * Get handler mappings instances from {@code servletInstance}
    * @param servletInstance the object that is checked for handler mappings
    * @return non-null list with found handler mappings
    * @throws IllegalAccessException thrown by introspection APIs
    * @throws NoSuchFieldException thrown by introspection APIs
    */
   @Nonnull
   private static List<Object> getHandlerMappings(@Nonnull final Object servletInstance)
         throws IllegalAccessException, NoSuchFieldException {

      final Field handlerMappingsField =
            servletInstance.getClass().getDeclaredField("handlerMappings");
      // The field is private in DispatcherServlet, so access must be forced.
      handlerMappingsField.setAccessible(true);
      return (List<Object>) handlerMappingsField.get(servletInstance);
   }

   /**
    * Extracts all Handler method mappings from each provided instance in {@code handlerMappings}
    * @param handlerMappings mapping to extract methods from
    * @return non-null map with mappings
    * @throws NoSuchMethodException
    * @throws InvocationTargetException
    * @throws IllegalAccessException
    */
   @Nonnull
   private static Map<Object, Object> getHandlerMethodsMap(
         @Nonnull final List<Object> handlerMappings)
         throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

      final Map<Object, Object> result = new HashMap<>();
      boolean requestMappingHandlerMappingFound = false;
      // Mappings that do not extend AbstractHandlerMethodMapping are skipped; at least one must
      // match or the method throws.
      for (Object abstractHandlerMapping : handlerMappings) {
         if (abstractHandlerMapping == null) {
            continue;
         }
         final Method getHandlerMethodsMethod = getHandlerMethodsMethod(abstractHandlerMapping.getClass());
         if (getHandlerMethodsMethod == null) {
            continue;
         }
         requestMappingHandlerMappingFound = true;
         // Later mappings overwrite earlier ones when they share a key.
         final Map<Object, Object> handlerMethods = (Map<Object, Object>) getHandlerMethodsMethod
               .invoke(abstractHandlerMapping, null);
         result.putAll(handlerMethods);
      }

      if (!requestMappingHandlerMappingFound) {
         // Most probably implementation is reflecting changes in Spring AbstractHandlerMethodMapping
         throw new RuntimeException(
               String.format(
                     "Class hierarchy for %s has changed. Fix EndpointExtractor::getHandlerMethodsMethod",
                     ABSTRACT_HANDLER_METHOD_MAPPING_CLASSNAME));
      }

      return result;
   }

   /**
    * Gets {@link Method} object for {@code getHandlerMethods} function of given
    * class or one of its superclasses
    * @param abstractHandlerMethodMappingSubClass a SubClass of
    *        {@value #ABSTRACT_HANDLER_METHOD_MAPPING_CLASSNAME} class
    * @return null if abstractHandlerMethodMappingSubClass isn't a subclass of
    *         {@value #ABSTRACT_HANDLER_METHOD_MAPPING_CLASSNAME}
    */
   @Nullable
   private static Method getHandlerMethodsMethod(
         @Nonnull final Class abstractHandlerMethodMappingSubClass)
         throws NoSuchMethodException {

      // unwrapping given class until it's base is found
      // or Object is reached
      Class unwrappedClass = abstractHandlerMethodMappingSubClass;
      // Walks up to Object; the method is looked up only on the exact named base class because
      // getDeclaredMethod ignores inherited methods.
      while (!unwrappedClass.equals(Object.class)) {
         if (unwrappedClass.getName().equals(ABSTRACT_HANDLER_METHOD_MAPPING_CLASSNAME)) {
            return unwrappedClass.getDeclaredMethod("getHandlerMethods");
         }
         unwrappedClass = unwrappedClass.getSuperclass();
      }
      return null;
   }

   /**
    * Gets patterns defined in {@code requestMappingInfo} object
    * @param requestMappingInfo the object that patterns are extracted from
    * @return set of patterns
    * @throws NoSuchFieldException thrown by introspection APIs
    * @throws IllegalAccessException thrown by introspection APIs
    */
   @Nonnull
   private static Set<String> extractPatterns(@Nonnull final Object requestMappingInfo)
         throws NoSuchFieldException, IllegalAccessException {

      final Field patternsConditionField = requestMappingInfo.getClass().getDeclaredField("patternsCondition");
      patternsConditionField.setAccessible(true);

      final Object patternsCondition = patternsConditionField.get(requestMappingInfo);
      // Both the condition field and its patterns field are private, hence the two-step reflective
      // read.
      final Field patternsField = patternsCondition.getClass().getDeclaredField("patterns");
      patternsField.setAccessible(true);

      return (Set<String>) patternsField.get(patternsCondition);
   }

   /**
    * Gets http methods for given {@code requestMappingInfo} class.
    * If set is empty {@code HttpMethod.GET} is defined to be the only available method.
    * @param requestMappingInfo requestMappingInfo the object that HTTP methods are extracted from
    * @return non-empty set of methods
    * @throws NoSuchFieldException thrown by introspection APIs
    * @throws IllegalAccessException thrown by introspection APIs
    */
   @Nonnull
   private static Set<HttpMethod> extractHttpMethods(@Nonnull final Object requestMappingInfo)
         throws NoSuchFieldException, IllegalAccessException {

      final Field methodsConditionField = requestMappingInfo.getClass().getDeclaredField("methodsCondition");
      methodsConditionField.setAccessible(true);
      final Object methodsCondition = methodsConditionField.get(requestMappingInfo);
      final Field methodsField = methodsCondition.getClass().getDeclaredField("methods");
      methodsField.setAccessible(true);
      final Set<Object> methodsSet = (Set<Object>) methodsField.get(methodsCondition);
      final Set<HttpMethod> result = new HashSet<>();
      for (Object method : methodsSet) {
         // resolve returns null for an unknown name, so the set may hold null.
         result.add(HttpMethod.resolve(method.toString()));
      }

      // A mapping with no method condition accepts any method; it is reported as GET only.
      if (result.isEmpty()) {
         result.add(HttpMethod.GET);
      }
      return result;
   }

   /**
    * Extracts {@link Method} object from given handlerMethod
    * @param handlerMethod the handlerMethod that holds the {@link Method} object to be extracted
    * @return non-null Method object
    * @throws IllegalAccessException
    * @throws NoSuchFieldException
    */
   @Nonnull
   private static Method getMethodInHandlerMethod(@Nonnull final Object handlerMethod)
         throws IllegalAccessException, NoSuchFieldException {

      final Field methodField = handlerMethod.getClass().getDeclaredField("method");
      methodField.setAccessible(true);
      return (Method) methodField.get(handlerMethod);
   }

   /**
    * Extracts {@link EndpointInfo} object for public servlets other than spring dispatcher servlet.
    * @param servletAlias alias for servlet
    * @param servletContextPath servlet context path
    * @param servletInstance servlet instance
    * @return list with single {@link EndpointInfo} as list with only 1 endpoint describes current servlet
    */
   private static List<EndpointInfo> extractServletEndpointInfo(
         final String servletAlias,
         final String servletContextPath,
         final Object servletInstance) {
      final String endpointUrl;
      // Extension mappings have no path, so "*.do" becomes "/index.do" under the context path.
      if (servletAlias.startsWith("*.")) {
         endpointUrl = servletContextPath.concat("/").concat(servletAlias.replaceAll("\\*", "index"));
      } else {
         endpointUrl = servletContextPath.concat(servletAlias);
      }
      // Null methods and method info make isSpringServletEndpoint false, which routes logging to
      // the plain servlet format.
      final EndpointInfo info = new EndpointInfo(endpointUrl, null, null, servletInstance.getClass().getName());
      return Collections.singletonList(info);
   }

   /**
    * POJO that stores data about servlet's endpoint.
    * Its basic purpose is to hold info about endpoint and its method in
    * standardized form and provide easy access to it.
    */
   public static class EndpointInfo {
      @Nonnull
      String url;
      @Nullable
      Set<HttpMethod> httpMethods;
      @Nullable
      String methodInfo;

      @Nonnull
      String servletType;

      EndpointInfo(@Nonnull final String url,
                          @Nullable final Set<HttpMethod> httpMethods,
                          @Nullable final String methodInfo,
                          @Nonnull final String servletType) {
         this.url = Validate.notNull(url);
         this.servletType = Validate.notNull(servletType);
         this.httpMethods = httpMethods;
         this.methodInfo = methodInfo;
      }

      /**
       * Checks whether current info is valid for
       * Spring endpoints.
       * Useful mostly because of distinguishing DispatcherServlet
       * binary endpoints from generic Servlets
       * @return true - if instance is valid for Spring Endpoint
       * false - otherwise.
       */
      boolean isSpringServletEndpoint() {
         // Both fields are set only for DispatcherServlet entries, so this tells the two kinds
         // apart.
         return StringUtils.isNotBlank(methodInfo) && httpMethods != null;
      }

      @Override
      public boolean equals(final Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         EndpointInfo that = (EndpointInfo) o;
         return url.equals(that.url) &&
               Objects.equals(httpMethods, that.httpMethods) &&
               Objects.equals(methodInfo, that.methodInfo) &&
               servletType.equals(that.servletType);
      }

      @Override
      public int hashCode() {
         return Objects.hash(url, httpMethods, methodInfo, servletType);
      }
   }
}
