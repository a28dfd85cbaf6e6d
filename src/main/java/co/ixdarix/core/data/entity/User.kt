/*
 * User with id, contact details, teams, current team and route filter state, which defaults to a
 * new RouteFilterState.
 */
package co.ixdarix.core.data.entity

data class User(
    var id : Int = 0,
    var name: String? = null,
    var email: String? = null,
    var teams: List<Team>? = null,
    var currentTeam: Team? = null,
    var routeFilterState: RouteFilterState = RouteFilterState()
)
