package algebra

/**
 * An element of an algebraic structure.
 */
interface Element
