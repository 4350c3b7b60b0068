package name

/**
 * Identifies a class by its fully qualified name.
 */
class ClassId(val qualifiedName: String)
