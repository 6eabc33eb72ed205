package com.example.kayaliott.models
