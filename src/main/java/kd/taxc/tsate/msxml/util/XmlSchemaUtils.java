/*
 * Validates a dom4j XML element against a named XmlSchemaItem and builds the mapped target object
 * in the same pass. The target can be a Map, a platform DynamicObject or an instance of any class
 * named in the schema. The public entry method looks up the schema and creates the root target. It
 * then hands off to checkElement, which walks each schema field: it recurses into referenced child
 * schemas, sends leaf fields through checkField and setData for checking and type conversion, and
 * writes results through setValue. The first error message found stops the walk and is returned
 * inside XmlData in place of the object.
 */
package kd.taxc.tsate.msxml.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.msxml.domain.XmlData;
import kd.taxc.tsate.msxml.domain.XmlSchema;
import kd.taxc.tsate.msxml.domain.XmlSchemaField;
import kd.taxc.tsate.msxml.domain.XmlSchemaItem;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Xml规则帮助类 解析Xml节点
 * 
 */
public class XmlSchemaUtils {
	private static Log logger = LogFactory.getLog(XmlSchemaUtils.class);
	/**
	 * Marker compared with elementMustExist (the element is required) and with format (the value
	 * or list item must not be empty).
	 */
	private static String ELEMENT_MUST_EXIST = "M";
	/**
	 * Type names are compared with XmlSchemaField.getType(); List is handled in checkElement, the
	 * rest in setData.
	 */
	private static String ELEMENT_TYPE_LIST = "List";
	private static String ELEMENT_TYPE_DATE = "Date";
	private static String ELEMENT_TYPE_DOUBLE = "double";
	private static String ELEMENT_TYPE_LONG = "long";
	private static String ELEMENT_TYPE_INT = "int";
	private static String ELEMENT_TYPE_INTCLASS = "intclass";
	private static String ELEMENT_TYPE_BOOLEAN = "boolean";
	private static String ELEMENT_TYPE_BIGDECIMAL = "BigDecimal";
	private static String ELEMENT_TYPE_DECIMAL = "Decimal";
	private static String ELEMENT_TYPE_STRING = "String";
	private static String ELEMENT_TYPE_TEXT = "Text";

	/**
	 * Matched against a target's simple class name in setValue and as the suffix of a schema
	 * classType in createTarObject.
	 */
	private static String ELEMENT_TYPE_DYNAMICOBJECT = "DynamicObject";

	/**
	 * 将Xml节点转换成目标对象VO对象
	 * 
	 * @param type
	 * @param schemaName
	 * @param element
	 * @return
	 * @throws Exception
	 */
	public static XmlData convertXmlElementToObject(String type, String schemaName, Element element) throws Exception {
		XmlData vo = new XmlData();

		// The schema is found by both type and name; a missing entry yields an invalid result
		// carrying no target object.
		XmlSchemaItem schemaItem = XmlSchema.getXmlItemByName(type, schemaName);
		if (schemaItem == null) {
			vo.setErrorDesc("XmlFileSchema.xml cannot find name=" + schemaName);
			vo.setValidated(Boolean.FALSE);
			return vo;
		}
		// 创建目标对象
		Object targetObj = createTarObject(schemaItem.getClassType(), schemaItem.getEntityId());
		// checkElement fills targetObj as it validates, so the object is only returned when no
		// error string comes back; its success value is null.
		String errorMsg = checkElement(schemaItem, element, targetObj);
		if (StringUtils.isNotBlank(errorMsg)) {
			vo.setValidated(Boolean.FALSE);
			vo.setErrorDesc(errorMsg);
			return vo;
		}
		vo.setValidated(Boolean.TRUE);
		vo.setTargetObject(targetObj);
		return vo;
	}

	/**
	 * 验证Xml节点
	 * 
	 * @param schemaItem
	 * @param element
	 * @param targetObj
	 * @return
	 * @throws Exception
	 */
	private static String checkElement(XmlSchemaItem schemaItem, Element element, Object targetObj) throws Exception {
		// 加载当前Xml节点下的所有元素 XmlSchemaField
		List<XmlSchemaField> lstSchemaField = schemaItem.getSchemaFieldList();
		// 依次读取每个节点项
		for (XmlSchemaField schemaField : lstSchemaField) {
			String name = schemaField.getXmlField();
			// A field with a default value never reads the XML; the default goes through the same
			// type conversion as element text.
			if (!StringUtils.isEmpty(schemaField.getDefaultValue())) {
				setDefault(schemaField, targetObj);
				continue;
			}
			// Takes the first child with this name, or null; checkField decides whether null is
			// allowed.
			Element fieldEle = element.element(name);
			String refSchema = schemaField.getRefSchema();
			// 没有引用子规则时，按普通字段校验
			if (StringUtils.isBlank(refSchema)) {
				// checkField returns an empty string on success, so only a non-empty result is
				// prefixed with this element's path.
				String result = checkField(schemaField, targetObj, fieldEle);
				if (!"".equals(result)) {
					return element.getUniquePath() + "/" + result;
				}
				continue;
			}
			// 引用的子规则
			XmlSchemaItem schemaChild = XmlSchema.getXmlItemByName(schemaItem.getType(), refSchema);
			// With a blank name, the else branch below applies the child schema to this same
			// element and target, flattening its fields into the parent.
			if (StringUtils.isNotBlank(name)) {
				String classType = schemaChild.getClassType();

				// 节点映射类的属性名
				String sfield = schemaField.getJavaField();

				String maxLength = schemaField.getMaxLength();
				String elementMustExist = schemaField.getElementMustExist();

				// 最终的目标对象
				Object childTargetObj;

				// 根据定义的父路径获取当前需要分析的节点
				Element baseElement = getElementByPath(element, schemaField.getFieldPath());
				if (null == baseElement) {// 节点不存在
					if (ELEMENT_MUST_EXIST.equals(elementMustExist)) {
						return String.format(
								ResManager.loadKDString("%1$s%2$s/%3$s不存在", "XmlSchemaUtils_0",
										"taxc-tsate-mservice"),
								element.getUniquePath(), schemaField.getFieldPath(), name);
					}
					continue;
				}

				// Every child with this name under the resolved base element is collected, so
				// repeated elements are all seen.
				List<Element> lstChild = baseElement.elements(name);

				if (lstChild != null && !lstChild.isEmpty()) {
					if (ELEMENT_TYPE_LIST.equals(schemaField.getType())) {
						// 节点在列表，且超出最大长度
						if (StringUtils.isNotBlank(maxLength)
								&& lstChild.size() > Integer.parseInt(maxLength)) {
							return String.format(
									ResManager.loadKDString("%1$s%2$s/%3$s超过最大数量%4$s", "XmlSchemaUtils_1",
											"taxc-tsate-mservice"),
									element.getUniquePath(), schemaField.getFieldPath(), name, maxLength);
						}
						List<Object> listTargetObject = new ArrayList<Object>(lstChild.size());
						// 遍历列表的每个节点，分别验证，保存验证过的节点
						for (Element eleChild : lstChild) {
							// 有子节点的需要递归检查；叶子节点在格式为M时视为空值
							if (eleChild.elements().size() > 0) {
								// Only items that have sub-elements become list entries, each a
								// fresh object of the child schema's class, filled recursively.
								Object itemTargetObj = createTarObject(schemaChild.getClassType(), schemaChild.getEntityId());
								listTargetObject.add(itemTargetObj);
								String childErrorMsg = checkElement(schemaChild, eleChild, itemTargetObj);
								if (StringUtils.isNotBlank(childErrorMsg)) {
									return childErrorMsg;
								}
							} else {
								// A leaf item adds nothing to the list; it is only an error when
								// the field's format is M.
								if (ELEMENT_MUST_EXIST.equals(schemaField.getFormat())) {
									return String.format(ResManager.loadKDString("%s不能为空", "XmlSchemaUtils_2", "taxc-tsate-mservice"), eleChild.getUniquePath());
								}
							}
						}

						// The whole list is stored under the Java field once every item has
						// passed.
						setValue(targetObj, listTargetObject, sfield);
					} else {
						// 如果指定了类型，则创建子对象
						if (StringUtils.isNotBlank(classType)) {
							// With a class type and a Java field, a new child object is created
							// and attached to the parent; otherwise the child schema writes
							// straight into the parent object.
							if (StringUtils.isNotBlank(sfield)) {
								childTargetObj = createTarObject(schemaChild.getClassType(),
										schemaChild.getEntityId());
								if (targetObj instanceof Map) {
									((Map) targetObj).put(sfield, childTargetObj);
								}
								else if (ELEMENT_TYPE_DYNAMICOBJECT.equals(targetObj.getClass().getSimpleName())) {
									setValue(targetObj, childTargetObj, sfield);
								}
								else {
									// 调用set方法
									String methodName = "set" + sfield.substring(0, 1).toUpperCase() + sfield.substring(1);

									// getMethod looks for a public setter whose parameter is
									// exactly the child's runtime class.
									Method m = targetObj.getClass().getMethod(methodName, childTargetObj.getClass());

									m.invoke(targetObj, childTargetObj); // 给方法加入属性名，并设置值
								}
							} else {
								childTargetObj = targetObj;
							}
						} else {
							childTargetObj = targetObj;
						}
						// 遍历子节点
						for (Element childElement : lstChild) {
							String childErrorMsg = checkElement(schemaChild, childElement, childTargetObj);
							if (StringUtils.isNotBlank(childErrorMsg)) {
								// Unlike list errors, this prefix is only the element name, not
								// the full unique path.
								return name + "/" + childErrorMsg;
							}
						}

					}
				} else {
					if (ELEMENT_MUST_EXIST.equals(elementMustExist)) {
						return String.format(ResManager.loadKDString("%1$s%2$s/%3$s不存在", "XmlSchemaUtils_0", "taxc-tsate-mservice"), element.getUniquePath(),
								schemaField.getFieldPath(), name);
					}
				}
			} else {
				String childErrorMsg = checkElement(schemaChild, element, targetObj);
				if (StringUtils.isNotBlank(childErrorMsg)) {
					return childErrorMsg;
				} else {
					continue;
				}
			}
		}
		// null signals success; callers test with isNotBlank, so null and empty both count as no
		// error.
		return null;
	}

	/**
	 * 根据路径从已知的元素获取最终的元素
	 * 
	 * @param startElement
	 * @param path
	 * @return
	 */
	private static Element getElementByPath(Element startElement, String path) {
		if (StringUtils.isEmpty(path)) {
			return startElement;
		}

		// Empty segments are skipped, so "/A//B" walks A then B, the same as "A/B".
		String[] ps = path.split("/");
		Element element = startElement;
		int index = 0;

		for (String elementName : ps) {
			if (StringUtils.isNotEmpty(elementName)) {
				if (index == 0) {
					element = startElement.element(elementName);
				} else {
					// The walk stops with null as soon as one step is missing; a missing last step
					// also yields null.
					if (null == element) {
						return null;
					}
					element = element.element(elementName);
				}
				index++;
			}
		}

		return element;

	}

	/**
	 * 验证普通节点，非列表节点
	 * 
	 * @param schemaField
	 * @param targetObj
	 * @param fieldEle
	 * @return
	 * @throws Exception
	 */
	private static String checkField(XmlSchemaField schemaField, Object targetObj,
									 Element fieldEle) throws Exception {
		boolean result = true;
		String name = schemaField.getXmlField();
		String elementMustExist = schemaField.getElementMustExist();
		// A missing element is only an error when the schema marks it required.
		if (fieldEle == null) {// 如果节点在Xml不存在，根据规则判断是否合理
			if (ELEMENT_MUST_EXIST.equals(elementMustExist)) {
				return String.format(ResManager.loadKDString("%s节点不存在", "XmlSchemaUtils_3", "taxc-tsate-mservice"), name);
			} else {
				return "";
			}

		}

		// 正则校验
		String validateRegex = schemaField.getValidateRegex();
		// Text is trimmed, so whitespace-only content becomes "" and is then treated as blank.
		String value = StringUtils.isEmpty(fieldEle.getText()) ? null : fieldEle.getText().trim();

		if (StringUtils.isBlank(value) && ELEMENT_MUST_EXIST.equals(schemaField.getFormat())) {
			return String.format(ResManager.loadKDString("%s值不能为空", "XmlSchemaUtils_4", "taxc-tsate-mservice"), name);
		}

		// The limit applies to the trimmed text: with maxLength "5", "123456" is rejected.
		if (value != null && StringUtils.isNotEmpty(schemaField.getMaxLength())
				&& StringUtils.isNotEmpty(value)
				&& value.length() > Integer.parseInt(schemaField.getMaxLength())) {
			return String.format(ResManager.loadKDString("%1$s超过最大长度[%2$s]", "XmlSchemaUtils_5", "taxc-tsate-mservice"), name, schemaField.getMaxLength());
		}
		// A blank, non-required value is neither checked nor stored, so the target keeps any
		// earlier value.
		if (value != null && value.length() > 0) {
			// Pattern.matches needs the whole value to match the regex, not just a part of it.
			if (StringUtils.isNotBlank(validateRegex) && !Pattern.matches(validateRegex, value)) {
				return ResManager.loadKDString("%1$s必须符合[%2$s]","XmlSchemaUtils_6",
						"taxc-tsate-mservice", name, validateRegex);
			}
			String resultStr = setData(schemaField, targetObj, value, result);
			if (!"".equals(resultStr)) {
				return name + resultStr;
			}
		}
		return "";
	}

	/**
	 * Defaults skip the presence, length and regex checks and go straight to conversion and
	 * storage.
	 */
	private static void setDefault(XmlSchemaField schemaField, Object targetObj) throws Exception {
		setData(schemaField, targetObj, schemaField.getDefaultValue(), true);
	}

	/**
	 * 设置目标对象的数据值
	 * 
	 * @param schemaField
	 * @param targetObj
	 * @param fieldValue
	 * @param result
	 * @return
	 * @throws Exception
	 */
	private static String setData(XmlSchemaField schemaField, Object targetObj, String fieldValue, boolean result)
			throws Exception {
		// 验证值得类型
		Object valueObj;
		try {
			// Date text is parsed with the schema format, or yyyy-MM-dd when none is given.
			if (ELEMENT_TYPE_DATE.equals(schemaField.getType())) {
				String format = "yyyy-MM-dd";
				if (StringUtils.isNotBlank(schemaField.getDateFormat())) {
					format = schemaField.getDateFormat();
				}
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				valueObj = formatter.parse(fieldValue);
				// Formatting the parsed date and comparing it with the input rejects text the
				// parser accepts loosely, such as a month written without a leading zero.
				if (!fieldValue.equals(formatter.format(valueObj))) {
					return ResManager.loadKDString("日期[%1$s]必须符合[%2$s]格式", "XmlSchemaUtils_7","taxc-tsate-mservice", fieldValue, format);
				}
			} else if (ELEMENT_TYPE_DOUBLE.equals(schemaField.getType())) {
				valueObj = Double.valueOf(fieldValue);
			} else if (ELEMENT_TYPE_LONG.equals(schemaField.getType())) {
				valueObj = Long.valueOf(fieldValue);
			}else if (ELEMENT_TYPE_INT.equals(schemaField.getType())) {
				valueObj = Integer.valueOf(fieldValue);
			} else if (ELEMENT_TYPE_INTCLASS.equals(schemaField.getType())) {
				// intclass converts exactly like int.
				valueObj = Integer.valueOf(fieldValue);
			} else if (ELEMENT_TYPE_BOOLEAN.equals(schemaField.getType())) {
				// Boolean.valueOf never throws: any text other than "true" in any case becomes
				// false.
				valueObj = Boolean.valueOf(fieldValue);
			} else if (ELEMENT_TYPE_BIGDECIMAL.equals(schemaField.getType()) || ELEMENT_TYPE_DECIMAL.equalsIgnoreCase(schemaField.getType())) {
				valueObj = BigDecimalUtil.toBigDecimal(fieldValue);
			} else if (ELEMENT_TYPE_STRING.equals(schemaField.getType()) || ELEMENT_TYPE_TEXT.equalsIgnoreCase(schemaField.getType())) {
				valueObj = fieldValue;
			} else {
				// An unknown schema type is reported as an error instead of being stored.
				return ResManager.loadKDString("类型错误%s", "XmlSchemaUtils_10", "taxc-tsate-mservice", schemaField.getType());
			}
		} catch (Exception e) {
			// Any parse failure becomes the generic "value is not of type" message, and the
			// exception's message is logged.
			logger.error("XmlSchemaUtils setData", e.getMessage());
			return ResManager.loadKDString("值[%1$s]不是[%2$s]", "XmlSchemaUtils_11","taxc-tsate-mservice", fieldValue, schemaField.getType());
		}
		if (valueObj != null) {
			// 将值设置到目标对象
			setValue(targetObj, valueObj, schemaField.getJavaField());
		}
		return "";
	}

	private static Object createTarObject(String classType, String entityId) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Object targetObj = null;
		// Class names ending in DynamicObject are created as platform entities of entityId; any
		// other name needs a public no-argument constructor.
		if (classType.endsWith(ELEMENT_TYPE_DYNAMICOBJECT)) {
			targetObj = BusinessDataServiceHelper.newDynamicObject(entityId);
		}else {
			// 获取目标Class
			Class<?> targetClass = Class.forName(classType);
			targetObj = targetClass.newInstance();
		}
		return targetObj;
	}

	/**
	 * 设置目标对象的值
	 * 
	 * @param targetObj
	 * @param valueObj
	 * @param fieldName
	 * @throws Exception
	 */
	private static void setValue(Object targetObj, Object valueObj, String fieldName) throws Exception {
		// A Map target is keyed directly by the Java field name.
		if (targetObj instanceof Map) {
			((Map) targetObj).put(fieldName, valueObj);
		}
		else if (ELEMENT_TYPE_DYNAMICOBJECT.equals(targetObj.getClass().getSimpleName())) {
			// DynamicObject is reached reflectively through its set(String, Object) method.
			Method method = targetObj.getClass().getMethod("set", String.class, Object.class);
			method.invoke(targetObj, fieldName, valueObj);
		} else {
			// 直接设置字段值，不依赖set方法
			Field modelField = targetObj.getClass().getDeclaredField(fieldName);
			// Turning off the access check lets private fields be written without setters; the
			// value must still be assignable to the field's type.
			AccessibleObject.setAccessible(new AccessibleObject[] { modelField }, true);
			modelField.set(targetObj, valueObj);
		}
	}
}
