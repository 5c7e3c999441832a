package org.dalbelio.situationware.ui
