package tz.co.julio.replica.manager

import org.json.JSONObject

/**
 * Delegates to managerGoogleSignIn with this model's repository.
 */
internal suspend fun ManagerModel.signInGoogle(activity: ManagerActivity): JSONObject =
    managerGoogleSignIn(activity, repository)
