package q

// A scroll scope.
interface i1_2
