package com.quatedex.calc.data
