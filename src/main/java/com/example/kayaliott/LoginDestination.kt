/*
 * Shows the login screen and, on success, navigates to home.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.LoginScreen

class LoginDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LoginScreen(
            onLoginSuccess = {
                navController.navigate("home") {
                    // Popping login inclusively takes it off the back stack, so pressing back from
                    // home does not return to login.
                    popUpTo("login") { inclusive = true }
                }
            }
        )
        }
    }
